/*
 * Runs the terminal plugin through TestApp under Robolectric, starting transactions without
 * waiting and answering each prompt with respond, as JavaScript would. transaction pairs each
 * expected prompt with one answer, in order. result waits up to 30 seconds and fails on a
 * rejection. Event order and kinds are checked by searching app.events, and printouts are compared
 * trimmed, line by line.
 */
package pl.welmeto.eservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pl.welmeto.pos.TestApp;

@RunWith(RobolectricTestRunner.class)
public class EServiceTerminalPluginTest {
  /**
   * Indexes into the four options of a sale's first select prompt.
   */
  private static final int CHIP = 0;
  private static final int CONTACTLESS = 1;
  private static final int MAGSTRIPE = 2;
  private static final int BLIK = 3;
  /**
   * 1234 grosz, that is 12.34.
   */
  private static final String SALE = "{'type':'sale','amount':1234}";
  private TestApp app;

  @Before
  public void startApp() {
    app = new TestApp();
  }

  private TestApp.Result respond(Object value) {
    return app.call("EServiceTerminal.respond", new JSObject().put("value", value).toString());
  }

  private JSObject result(CompletableFuture<TestApp.Result> transaction) throws Exception {
    TestApp.Result result = transaction.get(30, TimeUnit.SECONDS);
    assertNull(result.error());
    return result.data();
  }

  /** Runs a transaction, answering its prompts in order. */
  private JSObject transaction(String json, Object... answers) throws Exception {
    CompletableFuture<TestApp.Result> transaction = app.start("EServiceTerminal.startTransaction", json);
    for (Object answer : answers) {
      // Waits for the next prompt before answering, since respond is rejected when no prompt is
      // waiting.
      app.prompt();
      assertNull(respond(answer).error());
    }
    return result(transaction);
  }

  /** The printout's lines without their padding, each ended by a newline. */
  private static String printout(JSObject result) throws JSONException {
    JSONArray lines = result.getJSONArray("printout");
    StringBuilder text = new StringBuilder();
    // trim removes the padding that the default width of 40 adds to each line.
    for (int i = 0; i < lines.length(); i++) text.append(lines.getString(i).trim()).append('\n');
    return text.toString();
  }

  private void awaitEvent(String text) throws InterruptedException {
    // Polls every 20 ms for up to 500 rounds, about 10 seconds, because events come from the
    // worker thread.
    for (int i = 0; i < 500 && indexOfEvent(text) < 0; i++) Thread.sleep(20);
    assertTrue(text + " in " + app.events, indexOfEvent(text) >= 0);
  }

  private int indexOfEvent(String text) {
    for (int i = 0; i < app.events.size(); i++) if (app.events.get(i).contains(text)) return i;
    return -1;
  }

  @Test
  public void chipSaleAsksForThePinThenCardRemovalWithStatusAndLogEvents() throws Exception {
    CompletableFuture<TestApp.Result> transaction = app.start("EServiceTerminal.startTransaction", SALE);
    JSObject prompt = app.prompt();
    assertEquals("select", prompt.getString("input"));
    assertEquals(4, prompt.getJSONArray("options").length());
    // Only the first select is answered; the remaining chip steps need no answer.
    respond(CHIP);
    JSObject result = result(transaction);
    assertTrue(result.getBoolean("accepted"));
    assertEquals("VISA", result.getString("cardset"));
    // The card-set line, with its source code in brackets, follows the AID line.
    assertTrue(printout(result), printout(result).contains("AID: A0000000031010\nVISA (P)"));
    assertTrue(printout(result).contains("KOD AUTORYZACYJNY: " + result.getString("authCode")));
    // The PIN-wait event must come before the card-removal event.
    int pin = indexOfEvent("\"kind\":\"wait_pin\"");
    assertTrue(pin >= 0 && pin < indexOfEvent("\"kind\":\"card_removal\""));
    assertTrue(indexOfEvent("terminalStatus {\"status\":\"WAITING_FOR_CARD\"}") >= 0);
    assertTrue(indexOfEvent("EServiceTerminal.terminalLog {\"kind\":\"comm\"") >= 0);
  }

  @Test
  public void contactlessSaleIsAccepted() throws Exception {
    JSObject result = transaction(SALE, CONTACTLESS);
    assertTrue(result.getBoolean("accepted"));
    assertTrue(printout(result), printout(result).contains("************5678\nMASTERCARD (B)"));
  }

  @Test
  public void magneticStripeSaleNeedsTheSignature() throws Exception {
    // The stripe path asks a yes/no question after the card choice; false gives a declined sale
    // whose printout ends with the refusal line.
    JSObject signed = transaction(SALE, MAGSTRIPE, true);
    assertTrue(signed.getBoolean("accepted"));
    assertTrue(printout(signed), printout(signed).contains("MAESTRO (C)"));
    JSObject refused = transaction(SALE, MAGSTRIPE, false);
    assertFalse(refused.getBoolean("accepted"));
    assertTrue(printout(refused).endsWith("TRANSAKCJA ODRZUCONA\n"));
  }

  @Test
  public void blikSaleTakesOnlyASixDigitCode() throws Exception {
    // The code is given as a text answer; a code with a letter or one digit short leaves the sale
    // not accepted.
    JSObject paid = transaction(SALE, BLIK, "123456");
    assertTrue(paid.getBoolean("accepted"));
    assertTrue(printout(paid), printout(paid).contains("SPRZEDAŻ\nPŁATNOŚĆ BLIK 123456"));
    assertFalse(transaction(SALE, BLIK, "12a456").getBoolean("accepted"));
    assertFalse(transaction(SALE, BLIK, "12345").getBoolean("accepted"));
  }

  @Test
  public void refundIsAccepted() throws Exception {
    JSObject result = transaction("{'type':'refund','amount':500}", CONTACTLESS);
    assertTrue(result.getBoolean("accepted"));
    assertTrue(printout(result), printout(result).contains("ZWROT\n************5678"));
  }

  @Test
  public void reversalVoidsAnIssuedReceiptOnce() throws Exception {
    String receiptNo = transaction(SALE, CHIP).getString("receiptNo");
    // parseInt drops leading zeros, so the request carries the bare number while the printout
    // shows receiptNo as issued.
    String reversal = "{'type':'reversal','reverseNo':'" + Integer.parseInt(receiptNo) + "'}";
    JSObject voided = transaction(reversal);
    assertTrue(voided.getBoolean("accepted"));
    assertTrue(printout(voided), printout(voided).contains("UNIEWAŻNIENIE\nDLA DOW. SPRZEDAŻY: " + receiptNo + "\n\nSPRZEDAŻ\n"));
    assertTrue(printout(voided).contains("TRANSAKCJA UNIEWAŻNIONA"));
    // Voiding the same receipt again, or a receipt never issued, is not accepted.
    assertFalse(transaction(reversal).getBoolean("accepted"));
    assertFalse(transaction("{'type':'reversal','reverseNo':'999999'}").getBoolean("accepted"));
  }

  @Test
  public void cancelWhileWaitingForTheCardOrThePinEndsNotAccepted() throws Exception {
    CompletableFuture<TestApp.Result> card = app.start("EServiceTerminal.startTransaction", SALE);
    app.prompt();
    // Cancel during the card choice completes the prompt with null; the select gives -1 and the
    // sale ends not accepted.
    app.call("EServiceTerminal.cancel", "{}");
    assertFalse(result(card).getBoolean("accepted"));

    CompletableFuture<TestApp.Result> pin = app.start("EServiceTerminal.startTransaction", SALE);
    app.prompt();
    respond(CHIP);
    // Waits for the PIN message so that the cancel lands at the PIN stage, not at the card choice.
    awaitEvent("WPROWADŹ PIN");
    app.call("EServiceTerminal.cancel", "{}");
    assertFalse(result(pin).getBoolean("accepted"));
  }

  @Test
  public void callsOutOfTurnOrWithBadValuesAreRejected() throws Exception {
    assertEquals("No prompt is waiting for an answer", respond(true).error());
    assertTrue(app.call("EServiceTerminal.startTransaction", "{'type':'payout','amount':100}").error().startsWith("Unknown transaction type"));
    // A missing amount reads as 0 and is refused.
    assertEquals("amount must be a positive number of grosz", app.call("EServiceTerminal.startTransaction", "{'type':'sale'}").error());
    assertEquals("reverseNo must be the receipt number of the transaction to void",
        app.call("EServiceTerminal.startTransaction", "{'type':'reversal'}").error());

    CompletableFuture<TestApp.Result> running = app.start("EServiceTerminal.startTransaction", SALE);
    app.prompt();
    // While the first sale waits at its prompt, a second start is refused. Cancel then ends the
    // first sale so the shared terminal is free for later tests.
    assertEquals("A transaction is already running", app.call("EServiceTerminal.startTransaction", SALE).error());
    app.call("EServiceTerminal.cancel", "{}");
    result(running);
  }
}
