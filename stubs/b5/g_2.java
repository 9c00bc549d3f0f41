// Stand-in for the emit function reference of kotlinx.coroutines (obfuscated as b5.g_2; the library's own class is not public): the shared three-argument function n that this app's library fragments read, which emits a value to a flow collector.
package b5;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.flow.FlowCollector;

public final class g_2 implements Function3 {
    public static final g_2 n = new g_2();

    private g_2() {
    }

    @Override
    public Object invoke(Object collector, Object value, Object continuation) {
        return ((FlowCollector) collector).emit(value, (Continuation) continuation);
    }
}
