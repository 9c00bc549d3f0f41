/*
 * Keeps the loader map in a ViewModel, so it lasts as long as the store holds this model.
 * onCleared, called when the store clears it, empties the map in place.
 */
package app.loader;

import androidx.lifecycle.ViewModel;

import collections.SparseMap;

public final class LoaderViewModel extends ViewModel {
    public static final LoaderViewModelFactory FACTORY = new LoaderViewModelFactory();
    public final SparseMap loaders = new SparseMap();

    @Override
    public final void onCleared() {
        SparseMap loaders = this.loaders;
        int size = loaders.size;
        if (size > 0) {
            android.support.v4.media.Helpers.discard(loaders.values[0]);
            throw null;
        }
        // Setting the value slots up to size to null and then size to zero makes the map read as
        // empty for later calls such as dump.
        Object[] values = loaders.values;
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        loaders.size = 0;
    }
}
