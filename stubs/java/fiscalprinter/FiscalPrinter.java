// Stand-in for the fiscal printer itself (a device, not had here): a small TCP server on 127.0.0.1
// that answers the driver stand-in's JSON lines one connection at a time, keeps its state across
// connections, checks what a fiscal printer checks and prints each document to the stream it is
// given, each line marked as the printer's.
package fiscalprinter;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONException;
import org.json.JSONObject;

public final class FiscalPrinter implements Closeable {
  private static final String MARK = "[drukarka] ";
  private static final String RECEIPT = "PARAGON";
  private static final String INVOICE = "FAKTURA";
  private static final String NON_FISCAL = "WYDRUK NIEFISKALNY";

  /** A command the printer refuses, with its error code; code 0 with the paper flag: no paper. */
  private static final class Refused extends Exception {
    final int code;

    Refused(int code, String description) {
      super(description);
      this.code = code;
    }
  }

  private final ServerSocket server;
  private final PrintStream paper;
  private volatile boolean paperOut;

  private String openDocument;
  private JSONObject documentStart;
  private final List<String> lines = new ArrayList<>();
  private final List<String> payments = new ArrayList<>();
  private final Map<String, Long> documentTotals = new TreeMap<>();
  private long documentSum;
  private long nonCashSum;
  /**
   * These day totals live only in this object's memory and are lost with it, unlike a fiscal
   * printer, which records its sales totals in fiscal memory that outlasts power-off.
   */
  private final Map<String, Long> dayTotals = new TreeMap<>();
  private int lastPrintoutNr;
  private int lastError;

  /** Listens on 127.0.0.1 only; port 0 takes a free port. */
  public FiscalPrinter(int port, PrintStream paper) throws IOException {
    this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.paper = paper;
    Thread thread = new Thread(this::serve, "fiscal-printer");
    thread.setDaemon(true);
    thread.start();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public void setPaperOut(boolean paperOut) {
    this.paperOut = paperOut;
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  private void serve() {
    while (!server.isClosed()) {
      try (Socket client = server.accept();
           BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
           Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8)) {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
          out.write(answer(line) + "\n");
          out.flush();
        }
      } catch (IOException | JSONException e) {
        // That connection is over; the next one is served.
      }
    }
  }

  private JSONObject answer(String line) throws JSONException {
    JSONObject reply = new JSONObject();
    try {
      reply.put("value", run(new JSONObject(line)));
      reply.put("ok", true);
    } catch (Refused refused) {
      lastError = refused.code;
      reply.put("ok", false).put("code", refused.code).put("desc", refused.getMessage());
    }
    return reply.put("online", 1).put("paperOut", paperOut ? 1 : 0).put("paperEnding", 0).put("printerErr", 0)
        .put("transactionMode", openDocument == null ? 0 : 1).put("lastError", lastError)
        .put("lastPrintoutNr", lastPrintoutNr);
  }

  private int run(JSONObject command) throws Refused, JSONException {
    String name = command.getString("cmd");
    switch (name) {
      case "DLE2":
      case "PACKET":
        return 0;
      case "COMPLETE_CHECK":
        return openDocument == null ? 0 : 1;
      case "ABORT":
        if (openDocument != null) print(List.of(openDocument + " ANULOWANY"));
        openDocument = null;
        return 0;
      case "DRAWER":
        print(List.of("SZUFLADA OTWARTA"));
        return 0;
      default:
        break;
    }
    if (paperOut) throw new Refused(0, "");
    switch (name) {
      case "RCP_START":
        return open(RECEIPT, command);
      case "INV_START":
        return open(INVOICE, command);
      case "NF_OPEN":
        return open(NON_FISCAL, command);
      case "RCP_ITEM":
        return item(RECEIPT, command);
      case "INV_ITEM":
        return item(INVOICE, command);
      case "RCP_PAYMENT":
        return payment(command);
      case "RCP_END":
        return end(RECEIPT, command);
      case "INV_END":
        return end(INVOICE, command);
      case "NF_LINE":
        expect(NON_FISCAL);
        lines.add(command.optString("line1"));
        return 0;
      case "NF_CLOSE":
        expect(NON_FISCAL);
        List<String> printout = new ArrayList<>();
        printout.add((NON_FISCAL + " " + documentStart.optString("idTransaction")).trim());
        printout.addAll(lines);
        print(printout);
        openDocument = null;
        return 0;
      case "DAILY_REPORT":
        return dailyReport(command);
      case "PERIODIC_REPORT":
        noOpenDocument();
        print(List.of("RAPORT OKRESOWY typ " + command.optInt("type"),
            "OD " + date(command, "begin") + " DO " + date(command, "end")));
        return 0;
      default:
        throw new Refused(9, "Nieznany rozkaz " + name);
    }
  }

  private int open(String document, JSONObject command) throws Refused {
    if (openDocument != null) throw new Refused(1, "Transakcja jest już otwarta");
    openDocument = document;
    documentStart = command;
    lines.clear();
    payments.clear();
    documentTotals.clear();
    documentSum = 0;
    nonCashSum = 0;
    return 0;
  }

  private void expect(String document) throws Refused {
    if (!document.equals(openDocument)) throw new Refused(2, "Brak otwartej transakcji");
  }

  private void noOpenDocument() throws Refused {
    if (openDocument != null) throw new Refused(6, "Raport niemożliwy: otwarta transakcja");
  }

  private int item(String document, JSONObject command) throws Refused {
    expect(document);
    String ptu = command.optString("ptu");
    if (!ptu.matches("[A-G]")) throw new Refused(3, "Nieprawidłowa stawka PTU " + ptu);
    long price = command.optLong("price");
    long brutto = command.optLong("brutto");
    BigDecimal quantity;
    try {
      quantity = new BigDecimal(command.optString("qtty"));
    } catch (NumberFormatException e) {
      throw new Refused(4, "Nieprawidłowa ilość");
    }
    if (quantity.multiply(BigDecimal.valueOf(price)).setScale(0, RoundingMode.HALF_UP).longValue() != brutto) {
      throw new Refused(4, "Wartość brutto różna od ceny razy ilość");
    }
    long value = brutto - command.optLong("discount");
    lines.add(command.optString("name") + "  " + quantity.toPlainString() + " " + command.optString("unit")
        + " x " + money(price) + "  " + money(brutto) + " " + ptu);
    if (value != brutto) lines.add("  rabat -" + money(brutto - value) + "  " + money(value) + " " + ptu);
    documentSum += value;
    documentTotals.merge(ptu, value, Long::sum);
    return 0;
  }

  private int payment(JSONObject command) throws Refused {
    expect(RECEIPT);
    int method = command.optInt("paymentMethod");
    String name = command.has("name") ? command.optString("name")
        : method == 1 ? "Karta" : method == 3 ? "Bon" : "Forma płatności " + method;
    long value = command.optLong("value");
    payments.add(name + "  " + money(value));
    nonCashSum += value;
    return 0;
  }

  private int end(String document, JSONObject command) throws Refused {
    expect(document);
    long total = command.optLong("total");
    if (total != documentSum) {
      throw new Refused(5, "Suma " + money(total) + " różna od sumy pozycji " + money(documentSum));
    }
    lastPrintoutNr++;
    List<String> printout = new ArrayList<>();
    printout.add(document + " nr " + lastPrintoutNr);
    if (document.equals(INVOICE)) {
      printout.add("Nabywca: " + documentStart.optString("buyerName"));
      printout.add("NIP: " + documentStart.optString("nip"));
      for (String key : new String[] {"line1", "line2", "line3"}) {
        if (documentStart.has(key)) printout.add(documentStart.optString(key));
      }
    } else if (documentStart.has("id")) {
      printout.add("NIP nabywcy: " + documentStart.optString("id"));
    }
    printout.addAll(lines);
    for (Map.Entry<String, Long> ptu : documentTotals.entrySet()) {
      printout.add("Sprzed. opod. PTU " + ptu.getKey() + "  " + money(ptu.getValue()));
      dayTotals.merge(ptu.getKey(), ptu.getValue(), Long::sum);
    }
    printout.add("SUMA PLN  " + money(total));
    if (document.equals(INVOICE)) {
      printout.add("Forma płatności: " + documentStart.optString("paymentMethod"));
      if (documentStart.has("paymentDate")) printout.add("Termin płatności: " + documentStart.optString("paymentDate"));
      printout.add("Zapłacono  " + money(command.optLong("payment")));
    } else {
      printout.addAll(payments);
      long cash = command.optLong("value");
      if (cash > 0) printout.add("Gotówka  " + money(cash));
      long change = cash - (total - nonCashSum);
      if (cash > 0 && change > 0) printout.add("Reszta  " + money(change));
      if (command.has("cashierName")) printout.add("Kasjer: " + command.optString("cashierName"));
    }
    print(printout);
    openDocument = null;
    return 0;
  }

  private int dailyReport(JSONObject command) throws Refused {
    noOpenDocument();
    List<String> printout = new ArrayList<>();
    printout.add("RAPORT DOBOWY " + command.optString("day") + "." + command.optString("month") + "." + command.optString("year"));
    long sum = 0;
    for (Map.Entry<String, Long> ptu : dayTotals.entrySet()) {
      printout.add("Sprzed. opod. PTU " + ptu.getKey() + "  " + money(ptu.getValue()));
      sum += ptu.getValue();
    }
    printout.add("RAZEM  " + money(sum));
    print(printout);
    dayTotals.clear();
    return 0;
  }

  private static String date(JSONObject command, String prefix) {
    return command.optString(prefix + "Day") + "." + command.optString(prefix + "Month") + "." + command.optString(prefix + "Year");
  }

  private static String money(long grosz) {
    return BigDecimal.valueOf(grosz, 2).toPlainString();
  }

  private void print(List<String> printout) {
    synchronized (paper) {
      for (String line : printout) paper.println(MARK + line);
      paper.flush();
    }
  }
}
