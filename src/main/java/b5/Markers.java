package b5;

import n4.q_2;

public abstract class Markers {

  public static final q_2 MARKER;
  static {
    // MARKER is assigned only after o3.a.d has been applied, once per class load.
    g_2 marker = g_2.n;
    o3.a.d(3, marker);
    MARKER = marker;
  }
}
