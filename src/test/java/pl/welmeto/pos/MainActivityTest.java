/*
 * Starts the real MainActivity through TestApp. It checks the application package, that both
 * plugins answer calls through the bridge, and that FdsanHelper logs its switch without any error.
 */
package pl.welmeto.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsUnderTheManifestAndBothPluginsAnswerThroughTheBridge() {
    TestApp app = new TestApp();
    assertEquals("pl.welmeto.pos", RuntimeEnvironment.getApplication().getPackageName());
    assertEquals("{\"connected\":false}", app.call("AldelinPrinter.isConnected", "{}").data().toString());
    // respond with no transaction running gives a known rejection, which proves the terminal
    // plugin is registered without touching the terminal.
    assertEquals("No prompt is waiting for an answer", app.call("EServiceTerminal.respond", "{}").error());
  }

  @Test
  public void startSwitchesFdsanToWarnOnceThroughTheNativeHelper() {
    new TestApp();
    // Robolectric's ShadowLog captures android.util.Log calls, so the helper's messages can be
    // read back by tag.
    assertTrue(ShadowLog.getLogsForTag("FdsanHelper").stream()
        .anyMatch(log -> log.type == Log.INFO && log.msg.equals("fdsan set to warn-once (was fatal)")));
    assertTrue(ShadowLog.getLogsForTag("FdsanHelper").stream().noneMatch(log -> log.type == Log.ERROR));
  }
}
