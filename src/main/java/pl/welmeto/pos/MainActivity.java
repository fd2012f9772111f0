/*
 * Starts the Capacitor bridge activity with the printer and payment-terminal plugins, registering
 * both before super.onCreate builds the bridge, after FdsanHelper.apply.
 */
package pl.welmeto.pos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import pl.aldelin.capacitor.AldelinPrinterPlugin;
import pl.welmeto.eservice.EServiceTerminalPlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    FdsanHelper.apply();
    registerPlugin(AldelinPrinterPlugin.class);
    registerPlugin(EServiceTerminalPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
