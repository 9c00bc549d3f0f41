// Stand-in for ViewModelStoreOwner of androidx.lifecycle (the library is an AAR on Maven Central, so it is replaced here, to go with the stand-in ViewModelStore).
package androidx.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
