// Stand-in for ViewModelStore of androidx.lifecycle (the library is an AAR on Maven Central, so it is replaced here, to work with the obfuscated o0_2 and k_2): view models by key.
package androidx.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelStore {
    private final Map<String, o0_2> map = new HashMap<>();

    public final void put(String key, o0_2 viewModel) {
        map.put(key, viewModel);
    }

    public final o0_2 get(String key) {
        return map.get(key);
    }
}
