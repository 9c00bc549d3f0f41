// Stand-in for ViewModelStore of androidx.lifecycle (the library is an AAR on Maven Central, so it is replaced here, to go with the stand-in ViewModel and ViewModelProvider): view models by key.
package androidx.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelStore {
    private final Map<String, ViewModel> map = new HashMap<>();

    public final void put(String key, ViewModel viewModel) {
        map.put(key, viewModel);
    }

    public final ViewModel get(String key) {
        return map.get(key);
    }
}
