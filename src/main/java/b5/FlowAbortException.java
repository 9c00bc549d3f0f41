/*
 * A cancellation that records which collector it was raised for.
 */
package b5;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.flow.FlowCollector;

public final class FlowAbortException extends CancellationException {

  public final transient FlowCollector owner;

  public FlowAbortException( FlowCollector owner) {
    super("Flow was aborted, no more elements needed");
    this.owner = owner;
  }

  @Override
  public final Throwable fillInStackTrace() {
    // An empty stack trace skips capturing frames each time this exception is built.
    this.setStackTrace( new StackTraceElement[0] );
    return this;
  }

}
