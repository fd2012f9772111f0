package pl.welmeto.pos;

import android.os.Build;
import android.util.Log;

/**
 * Switches the Android file descriptor sanitizer from fatal to warn-once mode
 * through a native helper (API 30+).
 */
public class FdsanHelper {
  private static final String TAG = "FdsanHelper";

  static {
    try {
      System.loadLibrary("fdsan_disable");
    } catch (UnsatisfiedLinkError e) {
      // If loading fails, the native call in apply() fails too and is logged.
      Log.e(TAG, "Failed to load fdsan_disable library", e);
    }
  }

  private static native void disableFdsan();

  public static void apply() {
    // The native call is attempted only on API 30 and above.
    if (Build.VERSION.SDK_INT >= 30) {
      try {
        disableFdsan();
        Log.i(TAG, "fdsan set to warn-once (was fatal)");
      } catch (Throwable t) {
        Log.e(TAG, "Failed to disable fdsan", t);
      }
    }
  }
}
