// Stand-in for ViewModel of androidx.lifecycle (the library is an AAR on Maven Central, so it is replaced here): only onCleared(), run when its ViewModelStore is cleared.
package androidx.lifecycle;

public abstract class ViewModel {
    /** Called when the owning store is cleared; releases what the view model holds. */
    protected void onCleared() {
    }
}
