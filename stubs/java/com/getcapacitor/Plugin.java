// Stand-in for Capacitor's Android runtime (not served here): the base of a native plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
  Bridge bridge;
  String name;

  public void load() {}

  protected void handleOnDestroy() {}

  public Context getContext() {
    return bridge.getContext();
  }

  /** Hands an event to the bridge's listener, as JavaScript listeners would receive it. */
  protected void notifyListeners(String eventName, JSObject data) {
    bridge.notifyListener(name, eventName, data);
  }
}
