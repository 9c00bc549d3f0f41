package b5;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.TypeIntrinsics;

public abstract class Markers {

  public static final Function3 MARKER;
  static {
    // MARKER is assigned only after beforeCheckcastToFunctionOfArity has been applied, once per class load.
    EmitFunction marker = EmitFunction.INSTANCE;
    TypeIntrinsics.beforeCheckcastToFunctionOfArity(marker, 3);
    MARKER = marker;
  }
}
