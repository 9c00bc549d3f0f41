package app.loader;

import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.t_2;

public abstract class LoaderManagers {
    /**
     * The owner must also implement ViewModelStoreOwner, or this cast throws.
     */
    public static LoaderManagerImpl createLoaderManager(t_2 owner) {
        return new LoaderManagerImpl(owner, ((ViewModelStoreOwner) owner).getViewModelStore());
    }
}
