package b5;

import n4.p_2;

/**
 * Every combine, lookup and fold is forwarded to context. exception is only carried alongside and
 * never changes any result.
 */
public final class ContextWithException implements g4.h_2 {
    public final Throwable exception;
    public final g4.h_2 context;

    public ContextWithException(g4.h_2 context, Throwable exception) {
        this.exception = exception;
        this.context = context;
    }

    @Override
    public final g4.h_2 j(g4.h_2 other) {
        return this.context.j(other);
    }

    @Override
    public final g4.h_2 o(g4.g_2 key) {
        return this.context.o(key);
    }

    @Override
    public final g4.f_2 q(g4.g_2 key) {
        return this.context.q(key);
    }

    @Override
    public final Object s(Object initial, p_2 operation) {
        return this.context.s(initial, operation);
    }
}
