package net.dalrivik.gp.ps007c;

/** What the game's native stand-in was handed since the last take, one call a line. */
public final class NativeCalls {
  static { System.loadLibrary("ps007c"); }

  public static native String take();
}
