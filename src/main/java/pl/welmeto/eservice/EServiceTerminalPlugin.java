/*
 * Connects a card-payment terminal library to JavaScript through Capacitor. startTransaction
 * checks the request, claims the single running slot, and runs terminal.transaction on a
 * one-thread worker. The result then goes through toJs into the object the call resolves with.
 * During a transaction, the callbacks object built with this plugin reaches back through the
 * package-private bridge methods. Prompt-style bridge methods go through ask, which publishes a
 * CompletableFuture in the prompt field, sends a terminalPrompt event, and blocks the worker until
 * respond, cancel or the timeout ends it. The terminal and callbacks are static, so every plugin
 * instance shares them, while cancelRequested is shared between the Capacitor thread and the
 * worker.
 */
package pl.welmeto.eservice;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import ecrlib.api.EcrTerminal;
import ecrlib.api.EcrTransactionResult;
import ecrlib.api.enums.EcrTerminalStatus;
import ecrlib.api.enums.EcrTransactionType;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * eService payment terminal plugin: runs card and BLIK transactions and relays the terminal's
 * prompts, information, status and logs to JavaScript as events.
 */
@CapacitorPlugin(name = "EServiceTerminal")
public class EServiceTerminalPlugin extends Plugin {
  private static final String TAG = "EServiceTerminal";
  /** How long a prompt waits for respond or cancel before it gives its default. */
  private static final long PROMPT_TIMEOUT_MS = 120_000;

  /** One callbacks object and one terminal for the process; a later plugin is handed on. */
  private static EServiceEcrCallbacks callbacks;
  private static EcrTerminal terminal;

  /**
   * A single thread, so a prompt that blocks waiting for an answer holds up only this worker and
   * never the thread that delivers respond and cancel.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Claimed by compareAndSet in startTransaction and released on both the resolve and the reject
   * path of the worker task; while it is true, any further start is rejected.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Written by cancel on the call thread and read by ask on the worker, hence volatile.
   */
  private volatile boolean cancelRequested = false;
  /** The prompt that waits for respond; its answer is null when it should give its default. */
  private volatile CompletableFuture<Object> prompt;

  @Override
  public void load() {
    super.load();
    // Class lock so that two instances loading together cannot both build a terminal. Later
    // instances only repoint the existing callbacks, so prompts and events go to the newest
    // plugin.
    synchronized (EServiceTerminalPlugin.class) {
      if (callbacks == null) {
        callbacks = new EServiceEcrCallbacks(this);
        terminal = new EcrTerminal(callbacks);
      } else {
        callbacks.setPlugin(this);
      }
    }
  }

  @Override
  protected void handleOnDestroy() {
    super.handleOnDestroy();
    // shutdownNow interrupts the worker, so a transaction blocked in ask wakes with
    // InterruptedException and gets null, the prompt default.
    worker.shutdownNow();
  }

  /**
   * {type: "sale"|"refund"|"reversal", amount (grosz; sale, refund), reverseNo (reversal), width}
   * resolves {accepted, receiptNo, authCode, cardset, printout}.
   */
  @PluginMethod
  public void startTransaction(PluginCall call) {
    // A missing type reads as "", which falls into the default branch and is rejected.
    String typeName = call.getString("type", "");
    EcrTransactionType type;
    switch (typeName) {
      case "sale": type = EcrTransactionType.TRANS_SALE; break;
      case "refund": type = EcrTransactionType.TRANS_REFUND; break;
      case "reversal": type = EcrTransactionType.TRANS_REVERSAL; break;
      default:
        call.reject("Unknown transaction type: '" + typeName + "'. Allowed: sale, refund, reversal.");
        return;
    }
    // Amount is in grosz and a missing amount reads as 0, so {'type':'sale'} is rejected below.
    // Width defaults to 40 columns and only affects the printout padding.
    int amount = call.getInt("amount", 0);
    String reverseNo = call.getString("reverseNo", "");
    int width = call.getInt("width", 40);
    // A reversal takes no amount; it names the receipt to void instead.
    if (type != EcrTransactionType.TRANS_REVERSAL && amount <= 0) {
      call.reject("amount must be a positive number of grosz");
      return;
    }
    // One to 12 digits: "42" passes, while a missing value ("") or "x7" is rejected.
    if (type == EcrTransactionType.TRANS_REVERSAL && !reverseNo.matches("[0-9]{1,12}")) {
      call.reject("reverseNo must be the receipt number of the transaction to void");
      return;
    }
    // All checks come before the slot is claimed, so a rejected request never leaves running set.
    if (!running.compareAndSet(false, true)) {
      call.reject("A transaction is already running");
      return;
    }
    // Reset only after the slot is won, so a cancel aimed at an earlier transaction does not stop
    // this one.
    cancelRequested = false;
    worker.execute(() -> {
      JSObject ret;
      try {
        // Blocks the worker for the whole transaction, including every prompt the terminal raises
        // through the callbacks.
        ret = toJs(terminal.transaction(type, amount, reverseNo), type, reverseNo, width);
      } catch (RuntimeException e) {
        Log.e(TAG, "Transaction error", e);
        running.set(false);
        call.reject("Terminal error: " + e.getMessage());
        return;
      }
      // Cleared before resolve for the same reason: a handler that starts the next transaction on
      // resolve is not refused.
      running.set(false);
      call.resolve(ret);
    });
  }

  /**
   * Fills a PrintoutDecor.Info from the result and the request, decorates the terminal's printout
   * lines to the given width, and returns the fields startTransaction resolves with. A null card
   * source goes to sourceCodeOf as null, and a null original type becomes "".
   */
  private static JSObject toJs(EcrTransactionResult result, EcrTransactionType type, String reverseNo, int width) {
    PrintoutDecor.Info info = new PrintoutDecor.Info();
    info.cardset = result.getCardSet();
    info.sourceCode = PrintoutDecor.sourceCodeOf(result.getCardSource() == null ? null : result.getCardSource().name());
    info.blikCode = result.getBlikCode();
    info.reversal = type == EcrTransactionType.TRANS_REVERSAL;
    info.accepted = result.isAccepted();
    info.reverseNo = reverseNo;
    info.originalType = result.getOriginalType() == null ? "" : result.getOriginalType().name();
    JSArray printout = new JSArray();
    for (String line : PrintoutDecor.decorate(result.getPrintout(), width, info)) printout.put(line);
    return new JSObject()
        .put("accepted", result.isAccepted())
        .put("receiptNo", result.getReceiptNo())
        .put("authCode", result.getAuthCode())
        .put("cardset", result.getCardSet())
        .put("printout", printout);
  }

  /** {value}: a boolean for yes/no, text for an input, an index for a selection (-1: none). */
  @PluginMethod
  public void respond(PluginCall call) {
    // Read once into a local, because ask clears the field from the worker thread. complete
    // returns false if cancel or an earlier respond already finished this future, so a second
    // answer is rejected. A missing value completes with null, which each bridge method turns into
    // its default.
    CompletableFuture<Object> waiting = prompt;
    if (waiting == null || !waiting.complete(call.getData().opt("value"))) {
      call.reject("No prompt is waiting for an answer");
      return;
    }
    call.resolve();
  }

  /** Asks the running transaction to stop: a waiting prompt gives its default. */
  @PluginMethod
  public void cancel(PluginCall call) {
    // The flag also covers prompts not yet raised: while it is set, ask returns null at once.
    cancelRequested = true;
    CompletableFuture<Object> waiting = prompt;
    if (waiting != null) waiting.complete(null);
    call.resolve();
  }

  /** Sends a terminalPrompt event and waits for its answer; null gives the default. */
  private Object ask(String kind, String message, String input, JSObject event) {
    // After a cancel, each further prompt sends no event and gives its default.
    if (cancelRequested) return null;
    CompletableFuture<Object> answer = new CompletableFuture<>();
    // Published before the event is sent, so a respond made in reaction to the event finds the
    // future.
    prompt = answer;
    notifyListeners("terminalPrompt", event.put("kind", kind).put("message", message).put("input", input));
    try {
      // Waits up to PROMPT_TIMEOUT_MS (120 000 ms, two minutes); a timeout gives null, the
      // default.
      return answer.get(PROMPT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the worker's later blocking calls also see the shutdown.
      Thread.currentThread().interrupt();
      return null;
    } catch (ExecutionException | TimeoutException e) {
      return null;
    } finally {
      // Cleared on every exit so a late respond is rejected instead of completing a finished
      // future.
      prompt = null;
    }
  }

  boolean bridgeAskYesNo(String kind, String message, boolean defaultValue) {
    Object answer = ask(kind, message, "yesno", new JSObject());
    // Only a JS boolean counts; a number, text, null, cancel or timeout gives defaultValue.
    return answer instanceof Boolean ? (Boolean) answer : defaultValue;
  }

  String bridgeGetInput(String kind, String prompt, int minLength, int maxLength) {
    Object answer = ask(kind, prompt, "text", new JSObject().put("minLength", minLength).put("maxLength", maxLength));
    // JSON null from JS arrives as JSObject.NULL and is treated like no answer. Any other value is
    // turned into text, so the number 123456 becomes "123456".
    return answer == null || answer == JSObject.NULL ? null : answer.toString();
  }

  int bridgeSelect(String kind, String[] options, String header) {
    return select(kind, options, header, false);
  }

  /** Like bridgeSelect, but the UI may offer "none". */
  int bridgeSelectOrNone(String kind, String[] options, String header) {
    return select(kind, options, header, true);
  }

  private int select(String kind, String[] options, String header, boolean allowNone) {
    JSArray list = new JSArray();
    for (String option : options) list.put(option);
    Object answer = ask(kind, header, "select", new JSObject().put("options", list).put("allowNone", allowNone));
    // Any Number is truncated to int, so 1.7 gives 1. Anything else, including cancel and timeout,
    // gives -1, the "none" index.
    return answer instanceof Number ? ((Number) answer).intValue() : -1;
  }

  void bridgeInfo(String kind, String message) {
    notifyListeners("terminalInfo", new JSObject().put("kind", kind).put("message", message));
  }

  void bridgeStatusChange(EcrTerminalStatus status) {
    // Sent under the enum name, for example WAITING_FOR_CARD.
    notifyListeners("terminalStatus", new JSObject().put("status", status.name()));
  }

  void bridgeLog(String kind, String message) {
    Log.d(TAG, kind + ": " + message);
    notifyListeners("terminalLog", new JSObject().put("kind", kind).put("message", message));
  }

  boolean bridgeCancelRequested() {
    return cancelRequested;
  }
}
