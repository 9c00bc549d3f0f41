/*
 * Pairs a coroutine context with a throwable, forwarding every context operation unchanged to the
 * wrapped context so that lookups and folds ignore the exception.
 */
package b5;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ContextWithException implements CoroutineContext {
    public final Throwable exception;
    public final CoroutineContext context;

    public ContextWithException(CoroutineContext context, Throwable exception) {
        this.exception = exception;
        this.context = context;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext other) {
        // The result is the wrapped context's own sum, so the exception is not carried into the
        // combined context.
        return this.context.plus(other);
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key key) {
        return this.context.minusKey(key);
    }

    @Override
    public final CoroutineContext.Element get(CoroutineContext.Key key) {
        return this.context.get(key);
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return this.context.fold(initial, operation);
    }
}
