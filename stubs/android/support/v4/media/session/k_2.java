// Stand-in for ViewModelProvider of androidx.lifecycle (obfuscated as android.support.v4.media.session.k_2): gets a view model from a store, made through a factory on first use; works with the stand-in ViewModelStore.
package android.support.v4.media.session;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.o0_2;

public class k_2 {
    /** Makes a view model of the class asked for. */
    public interface Factory {
        o0_2 create(Class<?> modelClass);
    }

    private static final String KEY_PREFIX = "androidx.lifecycle.ViewModelProvider.DefaultKey:";

    private final ViewModelStore store;
    private final Factory factory;

    public k_2(ViewModelStore store, Factory factory) {
        this.store = store;
        this.factory = factory;
    }

    /** The store's view model for modelClass; made through the factory and stored if there is none yet. */
    public final o0_2 i(Class<?> modelClass) {
        String key = KEY_PREFIX + modelClass.getName();
        o0_2 viewModel = store.get(key);
        if (modelClass.isInstance(viewModel)) {
            return viewModel;
        }
        viewModel = factory.create(modelClass);
        store.put(key, viewModel);
        return viewModel;
    }
}
