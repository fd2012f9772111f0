/*
 * Runs as a JUnit test so that Robolectric can start the activity, and main wraps that single test
 * so it can be launched from a command line. session turns each typed line into a bridge call or a
 * printer paper toggle. The running counter keeps the activity alive until every call it issued
 * has answered.
 */
package pl.welmeto.pos;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import fiscalprinter.FiscalPrinter;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The JavaScript side, typed by hand: starts the printer stand-in on 127.0.0.1:6001 and the real
 * MainActivity under Robolectric, then reads "Plugin.method {json}", "paper out", "paper in" or
 * "quit" lines and prints each result and event as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class PosConsole {
  /**
   * Incremented before each bridge.call and decremented in that call's callback; session waits for
   * zero before tearing down.
   */
  private final AtomicInteger running = new AtomicInteger();

  public static void main(String[] args) {
    // Request.method runs only session, not any other test in the class.
    org.junit.runner.Result result = new JUnitCore().run(Request.method(PosConsole.class, "session"));
    for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
    // The exit status is 0 when the session passed and 1 otherwise, after any failure traces are
    // printed.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void session() throws Exception {
    try (FiscalPrinter printer = new FiscalPrinter(6001, System.out)) {
      // setup runs create, start and resume, and onCreate registers both plugins on the bridge.
      ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
      Bridge bridge = activity.get().getBridge();
      // Events arrive on plugin threads, so they go through the synchronized print.
      bridge.setEventListener((plugin, event, data) -> print("event " + plugin + "." + event + " " + data));
      print("ready: Plugin.method {json}, paper out, paper in, quit");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      // End of input ends the loop just as quit does.
      for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
        line = line.trim();
        if (line.equals("paper out") || line.equals("paper in")) {
          printer.setPaperOut(line.equals("paper out"));
          print(line);
        } else if (!line.isEmpty()) {
          dispatch(bridge, line);
        }
      }
      while (running.get() > 0) Thread.sleep(100);
      activity.pause().stop().destroy();
    }
  }

  private void dispatch(Bridge bridge, String line) {
    // A line without a space means the call carries {}; for example "AldelinPrinter.isConnected"
    // splits at the dot into plugin and method.
    int space = line.indexOf(' ');
    String target = space < 0 ? line : line.substring(0, space);
    int dot = target.indexOf('.');
    JSObject data;
    try {
      // The JSON is parsed before the target is checked, so bad JSON is reported even when the dot
      // is also missing.
      data = new JSObject(space < 0 ? "{}" : line.substring(space + 1));
    } catch (JSONException e) {
      print("? not JSON: " + e.getMessage());
      return;
    }
    if (dot < 0) {
      print("? expected Plugin.method {json}");
      return;
    }
    running.incrementAndGet();
    // The callback fires on either resolve or reject, so each call decrements the counter exactly
    // once.
    bridge.call(target.substring(0, dot), target.substring(dot + 1), data, (result, error) -> {
      print(target + " -> " + (error == null ? "resolve " + result : "reject " + error));
      running.decrementAndGet();
    });
  }

  /**
   * Synchronized so that lines printed from the reader, the event listener and call callbacks
   * never interleave.
   */
  private static synchronized void print(String line) {
    System.out.println(line);
  }
}
