package b5;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class EmptyContinuation implements Continuation {

  /**
   * A single shared instance. resumeWith discards every value it is resumed with.
   */
  public static final EmptyContinuation INSTANCE = new EmptyContinuation();

  @Override
  public final void resumeWith( Object value) {}

  @Override
  public final CoroutineContext getContext() {
    return EmptyCoroutineContext.INSTANCE;
  }
}
