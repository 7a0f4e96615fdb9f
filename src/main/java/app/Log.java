package app;

public final class Log {

  public static boolean verbose = true;

  // Nesting counter; output stays on while it is above zero.
  private static int depth = 1;

  public static void setVerbose(boolean enabled)
  {
    verbose = enabled;
  }

  public static void exit() { depth -= 1;
    verbose = depth > 0;
  }

  public static void enter() { depth += 1;
    verbose = depth > 0;
  }

  public static void log(String message)
  {
    if (verbose)
      System.out.println(message);
  }
}
