// Stand-in for the eService ECR library and the payment terminal it drives (not served here): the
// terminal works in process, drives the callbacks as a terminal would and keeps a journal of its
// accepted transactions. Having no card reader, it asks which test card is presented.
package ecrlib.api;

import ecrlib.api.enums.EcrCardSource;
import ecrlib.api.enums.EcrTerminalStatus;
import ecrlib.api.enums.EcrTransactionType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EcrTerminal {
  private static final String[] TEST_CARDS = {
    "Karta chipowa (PIN)", "Karta zbliżeniowa", "Karta z paskiem magnetycznym", "BLIK"
  };
  private static final int CHIP = 0;
  private static final int MAGSTRIPE = 2;
  private static final int BLIK = 3;
  private static final String[] CARD_SETS = {"VISA", "MASTERCARD", "MAESTRO", "BLIK"};
  private static final EcrCardSource[] SOURCES = {
    EcrCardSource.READER_ICC, EcrCardSource.READER_CTLS, EcrCardSource.READER_MAGSTRIPE, null
  };
  /** Masked card numbers; BLIK's is the customer's masked account, never the code. */
  private static final String[] PANS = {
    "************1234", "************5678", "************9012", "*********4821"
  };
  private static final long PIN_ENTRY_MS = 1000;

  private final EcrCallbacks callbacks;
  private final Map<Integer, EcrTransactionResult> journal = new HashMap<>();
  private final Set<Integer> voided = new HashSet<>();
  private int lastReceiptNo;

  public EcrTerminal(EcrCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  /** amount in grosz (sale, refund); reverseNo: the receipt number to void (reversal). */
  public synchronized EcrTransactionResult transaction(EcrTransactionType type, long amount, String reverseNo) {
    EcrTransactionResult result = new EcrTransactionResult(type);
    callbacks.handleStatusChange(EcrTerminalStatus.BUSY);
    callbacks.handleDevLog(type + " amount=" + amount + (type == EcrTransactionType.TRANS_REVERSAL ? " reverseNo=" + reverseNo : ""));
    try {
      if (type == EcrTransactionType.TRANS_REVERSAL) {
        reverse(result, reverseNo);
      } else {
        result.amount = amount;
        readCard(result);
      }
      if (result.accepted) {
        lastReceiptNo++;
        result.receiptNo = String.format(Locale.ROOT, "%06d", lastReceiptNo);
        result.authCode = String.format(Locale.ROOT, "%06d", lastReceiptNo * 104729L % 1000000);
        journal.put(lastReceiptNo, result);
      }
      callbacks.handleCommLog("host <- " + (result.accepted ? "00 APPROVED " + result.authCode : "05 DECLINED"));
      result.printout = printout(result);
      return result;
    } finally {
      callbacks.handleStatusChange(EcrTerminalStatus.READY);
    }
  }

  private void readCard(EcrTransactionResult result) {
    callbacks.handleStatusChange(EcrTerminalStatus.WAITING_FOR_CARD);
    if (!callbacks.waitForCard("ZBLIŻ, WŁÓŻ LUB PRZECIĄGNIJ KARTĘ")) return;
    int card = callbacks.askForSelection(TEST_CARDS, "Karta testowa");
    if (card < 0 || card >= TEST_CARDS.length) return;
    result.cardSet = CARD_SETS[card];
    result.cardSource = SOURCES[card];
    result.pan = PANS[card];
    callbacks.handleBusLog("card read: " + result.cardSet + " " + result.pan);
    if (card == CHIP) {
      result.aid = "A0000000031010";
      if (!callbacks.waitForPin("WPROWADŹ PIN")) return;
      sleep(PIN_ENTRY_MS);
      if (!callbacks.waitForPin("PIN WPROWADZONY")) return;
      callbacks.waitForCardRemoval("WYJMIJ KARTĘ");
    } else if (card == MAGSTRIPE) {
      if (!callbacks.askForSignature("Czy podpis klienta jest zgodny?")) return;
    } else if (card == BLIK) {
      String code = callbacks.getUserData("Kod BLIK", 6, 6, c -> c >= '0' && c <= '9');
      if (code == null || !code.matches("[0-9]{6}")) return;
      result.blikCode = code;
    }
    authorize(result);
  }

  private void reverse(EcrTransactionResult result, String reverseNo) {
    // Receipt numbers start at 1, so 0 finds nothing.
    int number = reverseNo != null && reverseNo.matches("[0-9]{1,9}") ? Integer.parseInt(reverseNo) : 0;
    EcrTransactionResult original = voided.contains(number) ? null : journal.get(number);
    if (original == null) {
      callbacks.handleDevLog("no transaction to void with receipt number " + reverseNo);
      return;
    }
    result.amount = original.amount;
    result.cardSet = original.cardSet;
    result.cardSource = original.cardSource;
    result.pan = original.pan;
    result.aid = original.aid;
    result.originalType = original.type;
    authorize(result);
    voided.add(number);
  }

  private void authorize(EcrTransactionResult result) {
    callbacks.handleStatusChange(EcrTerminalStatus.AUTHORIZING);
    callbacks.handleCommLog("host -> " + result.type + " " + result.amount);
    // No host is contacted in this stub, so every transaction that gets this far is approved,
    // unlike a real payment terminal, whose authorization can come back declined.
    result.accepted = true;
  }

  /** Polish printout; a reversal prints "?" after a blank line where the type name goes. */
  private static List<String> printout(EcrTransactionResult result) {
    List<String> lines = new ArrayList<>();
    lines.add("TERMINAL PŁATNICZY eService");
    if (result.type == EcrTransactionType.TRANS_REVERSAL) {
      lines.add("");
      lines.add("?");
    } else {
      lines.add(result.type == EcrTransactionType.TRANS_SALE ? "SPRZEDAŻ" : "ZWROT");
    }
    if (result.pan != null) lines.add(result.pan);
    if (result.aid != null) lines.add("AID: " + result.aid);
    lines.add("");
    lines.add("KWOTA: " + BigDecimal.valueOf(result.amount, 2).toPlainString() + " PLN");
    if (result.accepted) {
      lines.add("NR PARAGONU: " + result.receiptNo);
      lines.add("KOD AUTORYZACYJNY: " + result.authCode);
    }
    lines.add(result.accepted ? "TRANSAKCJA ZAAKCEPTOWANA" : "TRANSAKCJA ODRZUCONA");
    return lines;
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
