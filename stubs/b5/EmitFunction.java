// Stand-in for the emit function reference of kotlinx.coroutines (the library's own class is not public): the shared three-argument function INSTANCE that this app's library fragments read, which emits a value to a flow collector.
package b5;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.flow.FlowCollector;

public final class EmitFunction implements Function3 {
    public static final EmitFunction INSTANCE = new EmitFunction();

    private EmitFunction() {
    }

    @Override
    public Object invoke(Object collector, Object value, Object continuation) {
        return ((FlowCollector) collector).emit(value, (Continuation) continuation);
    }
}
