// Stand-in for Capacitor's Android runtime (not served here): the activity that creates the
// bridge with the plugins registered before onCreate.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  protected Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, pluginClasses);
  }

  @Override
  protected void onDestroy() {
    bridge.destroy();
    super.onDestroy();
  }

  public Bridge getBridge() {
    return bridge;
  }
}
