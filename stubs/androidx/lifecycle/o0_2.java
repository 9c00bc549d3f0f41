// Stand-in for ViewModel of androidx.lifecycle (obfuscated as androidx.lifecycle.o0_2; the library is an AAR on Maven Central, so it is replaced here): only b(), run when its ViewModelStore is cleared.
package androidx.lifecycle;

public abstract class o0_2 {
    /** Called when the owning store is cleared; releases what the view model holds. */
    protected void b() {
    }
}
