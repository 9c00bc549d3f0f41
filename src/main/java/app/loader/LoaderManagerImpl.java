/*
 * Manages loaders for a lifecycle owner, keeping them in a LoaderViewModel fetched from a
 * view-model store so managers built on the same store share one loader map. dump writes a
 * "Loaders:" header and the first loader's key when the map is not empty. toString builds a label
 * from this manager's identity hash and the owner's class name and identity hash.
 */
package app.loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import collections.SparseMap;

import java.io.PrintWriter;

import text.TextJoiner;

public final class LoaderManagerImpl extends LoaderManagers {
    public final LifecycleOwner owner;
    public final LoaderViewModel viewModel;

    public LoaderManagerImpl(LifecycleOwner owner, ViewModelStore viewModelStore) {
        this.owner = owner;

        // The loaders live in LoaderViewModel, obtained through ViewModelProvider from the given store with the
        // shared FACTORY.
        viewModel = (LoaderViewModel) new ViewModelProvider(viewModelStore, LoaderViewModel.FACTORY).get(LoaderViewModel.class);
    }

    public final void dump(String prefix, PrintWriter writer) {
        SparseMap loaders = viewModel.loaders;
        if (loaders.size > 0) {
            writer.print(prefix);
            writer.println("Loaders:");
            if (loaders.size > 0) {
                android.support.v4.media.Helpers.discard(loaders.values[0]);
                writer.print(prefix);
                writer.print("  #");
                writer.print(loaders.keys[0]);
                writer.print(": ");
                throw null;
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        LifecycleOwner owner = this.owner;
        // A null owner makes to the four-character "null", so the naming block is skipped and the
        // result is like "LoaderManager{1a2b in null}}".
        String to = owner == null ? "null" : "";
        if (to.length() <= 0) {
            to = owner.getClass().getSimpleName();
            // The simple name is empty for an anonymous class, so the full name is cut after the
            // last separator found by lastIndexOf(46); if the separator is at index 0 or absent,
            // the full name is kept.
            if (to.length() <= 0) {
                to = owner.getClass().getName();
                int lastIndex = to.lastIndexOf(46);
                if (lastIndex > 0) {
                    to = to.substring(lastIndex + 1);
                }
            }
            sb.append(to);
            sb.append('{');
            // For a real owner, to is replaced by the owner's identity hash, giving for example
            // "LoaderManager{1a2b in MainActivity{3c4d}}".
            to = Integer.toHexString(System.identityHashCode(owner));
        }
        return TextJoiner.join(sb, to, "}}");
    }
}
