package app;

public final class Log {

  public static boolean verbose = true;

  // Other names callers use for the verbose flag; setVerbose, enter and exit keep them equal to it.
  public static boolean isActive = true;
  public static boolean debug = true;

  // Nesting counter; output stays on while it is above zero.
  private static int depth = 1;

  public static void setVerbose(boolean enabled)
  {
    verbose = enabled;
    isActive = debug = verbose;
  }

  public static void exit() { depth -= 1;
    verbose = depth > 0;
    isActive = debug = verbose;
  }

  public static void enter() { depth += 1;
    verbose = depth > 0;
    isActive = debug = verbose;
  }

  public static void log(String message)
  {
    if (verbose)
      System.out.println(message);
  }
}
