package b5;

import java.util.concurrent.CancellationException;

public final class FlowAbortException extends CancellationException {

  public final transient a5.f_2 owner;

  public FlowAbortException( a5.f_2 owner) {
    super("Flow was aborted, no more elements needed");
    this.owner = owner;
  }

  @Override
  public final Throwable fillInStackTrace() {
    // No stack is recorded, so throwing this to end a flow stays cheap.
    this.setStackTrace( new StackTraceElement[0] );
    return this;
  }

}
