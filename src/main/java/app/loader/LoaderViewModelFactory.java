package app.loader;

import android.support.v4.media.session.k_2;

import androidx.lifecycle.o0_2;

/** Makes the LoaderViewModel that holds a LoaderManagerImpl's loaders. */
public final class LoaderViewModelFactory implements k_2.Factory {
    @Override
    public o0_2 create(Class<?> modelClass) {
        return new LoaderViewModel();
    }
}
