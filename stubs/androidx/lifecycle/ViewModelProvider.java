// Stand-in for ViewModelProvider of androidx.lifecycle (the library is an AAR on Maven Central, so it is replaced here): gets a view model from a store, made through a factory on first use; works with the stand-in ViewModelStore.
package androidx.lifecycle;

public class ViewModelProvider {
    /** Makes a view model of the class asked for. */
    public interface Factory {
        ViewModel create(Class<?> modelClass);
    }

    private static final String KEY_PREFIX = "androidx.lifecycle.ViewModelProvider.DefaultKey:";

    private final ViewModelStore store;
    private final Factory factory;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        this.store = store;
        this.factory = factory;
    }

    /** The store's view model for modelClass; made through the factory and stored if there is none yet. */
    public final ViewModel get(Class<?> modelClass) {
        String key = KEY_PREFIX + modelClass.getName();
        ViewModel viewModel = store.get(key);
        if (modelClass.isInstance(viewModel)) {
            return viewModel;
        }
        viewModel = factory.create(modelClass);
        store.put(key, viewModel);
        return viewModel;
    }
}
