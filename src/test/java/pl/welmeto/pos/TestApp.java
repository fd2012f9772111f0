package pl.welmeto.pos;

import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.robolectric.Robolectric;

/** The real MainActivity under Robolectric, called through its bridge as JavaScript calls it. */
public final class TestApp {
  /** A call's outcome: the resolved data, or null and the reject message. */
  public record Result(JSObject data, String error) {}

  public final Bridge bridge;
  /** Every event as "Plugin.event {data}", in order. */
  public final List<String> events = new CopyOnWriteArrayList<>();
  private final BlockingQueue<JSObject> prompts = new LinkedBlockingQueue<>();

  public TestApp() {
    bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    bridge.setEventListener((plugin, event, data) -> {
      events.add(plugin + "." + event + " " + data);
      if (event.equals("terminalPrompt")) prompts.add(data);
    });
  }

  /** json may quote with ' instead of ". */
  public CompletableFuture<Result> start(String target, String json) {
    CompletableFuture<Result> result = new CompletableFuture<>();
    String[] name = target.split("\\.");
    try {
      bridge.call(name[0], name[1], new JSObject(json.replace('\'', '"')), (data, error) -> result.complete(new Result(data, error)));
    } catch (JSONException e) {
      throw new IllegalArgumentException(json, e);
    }
    return result;
  }

  public Result call(String target, String json) {
    try {
      return start(target, json).get(60, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new AssertionError(target + " gave no result", e);
    }
  }

  /** Waits for the next terminalPrompt. */
  public JSObject prompt() throws InterruptedException {
    JSObject prompt = prompts.poll(30, TimeUnit.SECONDS);
    assertNotNull("no terminalPrompt came", prompt);
    return prompt;
  }
}
