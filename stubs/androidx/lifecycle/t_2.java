// Stand-in for LifecycleOwner of androidx.lifecycle (obfuscated as androidx.lifecycle.t_2; the library is an AAR on Maven Central, so it is replaced here): a type only; this app's library fragments call none of its members.
package androidx.lifecycle;

public interface t_2 {
}
