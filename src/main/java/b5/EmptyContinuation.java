package b5;

public final class EmptyContinuation implements g4.d_2 {

  /**
   * A single shared instance. f discards every value it is resumed with.
   */
  public static final EmptyContinuation INSTANCE = new EmptyContinuation();

  @Override
  public final void f( Object value) {}

  @Override
  public final g4.h_2 getContext() {
    return g4.i_2.b;
  }
}
