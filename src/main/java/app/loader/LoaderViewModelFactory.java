package app.loader;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/** Makes the LoaderViewModel that holds a LoaderManagerImpl's loaders. */
public final class LoaderViewModelFactory implements ViewModelProvider.Factory {
    @Override
    public ViewModel create(Class<?> modelClass) {
        return new LoaderViewModel();
    }
}
