/*
 * Drives the printer plugin end to end under Robolectric. One FiscalPrinter serves the whole class
 * and writes what it prints into the shared paper buffer. Each test builds a fresh TestApp and
 * calls plugin methods by name with JSON data, as JavaScript would. Most tests connect first,
 * which also empties the paper, and then check resolved fields or printed lines. Because the
 * printer and paper are static, paper-out is reset before each test, and paper.reset separates
 * outputs within one test.
 */
package pl.aldelin.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import fiscalprinter.FiscalPrinter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pl.welmeto.pos.TestApp;

@RunWith(RobolectricTestRunner.class)
public class AldelinPrinterPluginTest {
  /**
   * One unit at 1000 grosz, printed as 10.00, under VAT letter A, written as JSON with single
   * quotes.
   */
  private static final String ITEM = "{'name':'Woda','quantity':'1','price':1000,'vat':'A'}";
  /**
   * Shared by all tests; the PrintStream below autoflushes, so printed text is readable as soon as
   * a command returns.
   */
  private static final ByteArrayOutputStream paper = new ByteArrayOutputStream();
  private static FiscalPrinter printer;
  private TestApp app;

  @BeforeClass
  public static void startPrinter() throws IOException {
    // The tests always read the port back through getPort rather than fixing it.
    printer = new FiscalPrinter(0, new PrintStream(paper, true, StandardCharsets.UTF_8));
  }

  @AfterClass
  public static void stopPrinter() throws IOException {
    printer.close();
  }

  @Before
  public void startApp() {
    // Undoes a paper-out left on the shared printer by an earlier test.
    printer.setPaperOut(false);
    app = new TestApp();
  }

  /**
   * Fails the test on any rejection; tests that expect an error call app.call directly and read
   * error().
   */
  private JSObject call(String method, String json) {
    TestApp.Result result = app.call("AldelinPrinter." + method, json);
    assertNull(method + " rejected", result.error());
    return result.data();
  }

  private void connect() {
    // Clears the paper after connecting so nothing printed during the connection can match later
    // assertions.
    call("connect", "{'ip':'127.0.0.1','port':" + printer.getPort() + "}");
    paper.reset();
  }

  private String printed() {
    return paper.toString(StandardCharsets.UTF_8);
  }

  private void assertPrinted(String... lines) {
    // Checks containment, since the paper also holds headers and other lines; the failure message
    // shows the whole printout.
    for (String line : lines) assertTrue(line + " in\n" + printed(), printed().contains(line));
  }

  /**
   * Items and payments are raw JSON fragments; passing "" gives an empty array.
   */
  private String receipt(String items, String payments) {
    return "{'items':[" + items + "],'payments':[" + payments + "]}";
  }

  @Test
  public void getNetworkInfoGivesAnAddressWithItsSubnet() {
    JSObject info = call("getNetworkInfo", "{}");
    assertTrue(info.has("ip") && info.has("subnet"));
    // The ip may be null when no address is found; only a non-null ip must start with the subnet
    // and a dot.
    if (!info.isNull("ip")) assertTrue(info.optString("ip").startsWith(info.optString("subnet") + "."));
  }

  @Test
  public void scanOfTheLoopbackSubnetFindsThePrinterAndStopScanEndsAScan() throws Exception {
    // The 300 ms timeout keeps the scan of the loopback subnet short; the assertions show 254
    // hosts scanned and only the first answering on the printer's port.
    String scan = "{'subnet':'127.0.0','port':" + printer.getPort() + ",'timeout':300}";
    JSObject found = call("scanForPrinters", scan);
    assertTrue(found.getBoolean("completed"));
    assertEquals(254, found.getInt("scannedHosts"));
    JSONArray printers = found.getJSONArray("printers");
    assertEquals(1, printers.length());
    assertEquals("127.0.0.1", printers.getJSONObject(0).getString("ip"));

    // The second scan is started without waiting, so stopScan can end it; it must then resolve
    // with completed false within 30 seconds.
    CompletableFuture<TestApp.Result> stopped = app.start("AldelinPrinter.scanForPrinters", scan);
    call("stopScan", "{}");
    assertFalse(stopped.get(30, TimeUnit.SECONDS).data().getBoolean("completed"));
  }

  @Test
  public void testConnectionOpensTheTcpPort() throws Exception {
    JSObject test = call("testConnection", "{'ip':'127.0.0.1','port':" + printer.getPort() + "}");
    assertTrue(test.getBoolean("tcpConnected"));
    // Only the TCP connection is checked here; the printer-reply field reads "none".
    assertEquals("none", test.getString("printerResponse"));
  }

  @Test
  public void connectDisablesTheControlPrintoutThenIsConnectedAndDisconnect() throws Exception {
    connect();
    // The driver log lives in aldelin_log/nfpdrv.log under the app's data directory, and connect
    // must have logged this exact sent packet.
    Path driverLog = Path.of(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "aldelin_log", "nfpdrv.log");
    assertTrue(Files.readString(driverLog).contains("\"packetSend\":\"#o\\t2\\t0\\t\""));
    assertTrue(call("isConnected", "{}").getBoolean("connected"));
    call("disconnect", "{}");
    assertFalse(call("isConnected", "{}").getBoolean("connected"));
  }

  @Test
  public void callsThatCannotReachThePrinterAreRejected() throws Exception {
    assertEquals("Printer not connected", app.call("AldelinPrinter.printReceipt", receipt(ITEM, "")).error());
    assertEquals("IP address is required", app.call("AldelinPrinter.connect", "{}").error());
    int closedPort;
    // Binding to port 0 and closing the socket right away gives a free port with no listener, so
    // connect must fail.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    String error = app.call("AldelinPrinter.connect", "{'ip':'127.0.0.1','port':" + closedPort + "}").error();
    assertTrue(error, error.startsWith("Nie można połączyć z drukarką 127.0.0.1:" + closedPort + ": Drukarka offline"));
    connect();
    // Before connecting, printReceipt rejects for the missing connection; once connected, the same
    // empty receipt rejects for its missing items.
    assertEquals("No items provided", app.call("AldelinPrinter.printReceipt", receipt("", "")).error());
  }

  @Test
  public void getStatusReadsThePrinterStatus() throws Exception {
    connect();
    JSObject status = call("getStatus", "{}");
    assertTrue(status.getBoolean("online") && status.getBoolean("paperPresent"));
    assertFalse(status.getBoolean("transactionOpen"));
    // The paper flag is read afresh on each getStatus call.
    printer.setPaperOut(true);
    assertFalse(call("getStatus", "{}").getBoolean("paperPresent"));
  }

  @Test
  public void printReceiptPrintsItemsDiscountPaymentsAndFooter() throws Exception {
    connect();
    // Read before printing so the new receipt number can be checked as exactly one more.
    int before = call("getStatus", "{}").getInt("lastReceiptNumber");
    JSObject result = call("printReceipt", "{'items':["
        + "{'name':'Chleb','quantity':'1.5','price':1299,'vat':'A','discount':200},"
        + "{'name':'Mleko','quantity':'2','price':349,'vat':'B'}],"
        + "'payments':[{'method':'card','amount':1000},{'method':'transfer','amount':447},{'method':'cash','amount':2000}],"
        + "'customerNip':'5260250274','cashier':'Anna','footerLines':['Dziękujemy!']}");
    // Payments total 10.00 + 4.47 + 20.00 = 34.47; against the 24.47 sum, that leaves the printed
    // 10.00 change.
    assertTrue(result.getBoolean("success"));
    assertEquals(before + 1, result.getInt("receiptNumber"));
    // 1299 x 1.5 = 1948.5 rounds to 19.49, less the 2.00 discount, plus 2 x 3.49.
    assertPrinted("NIP nabywcy: 5260250274", "Chleb  1.5 szt. x 12.99  19.49 A", "rabat -2.00  17.49 A",
        "SUMA PLN  24.47", "Karta  10.00", "Przelew  4.47", "Gotówka  20.00", "Reszta  10.00", "Kasjer: Anna",
        "[drukarka] Dziękujemy!");
  }

  @Test
  public void paymentMethodsMapToVoucherTransferAndOther() throws Exception {
    connect();
    // 'przelew' prints like 'transfer', and a method outside the known ones, such as 'blik',
    // prints as Inna.
    JSObject result = call("printReceipt", receipt(ITEM,
        "{'method':'voucher','amount':200},{'method':'przelew','amount':300},{'method':'blik','amount':500}"));
    assertTrue(result.getBoolean("success"));
    assertPrinted("Bon  2.00", "Przelew  3.00", "Inna  5.00");
  }

  @Test
  public void receiptWithoutPaperResolvesUnsuccessfulWithTheDiagLog() throws Exception {
    connect();
    // With the paper out, the call still resolves rather than rejecting. It carries success false,
    // the device message with its context, and a diagLog, and nothing reaches the paper.
    printer.setPaperOut(true);
    JSObject result = call("printReceipt", receipt(ITEM, ""));
    assertFalse(result.getBoolean("success"));
    assertTrue(result.getString("error"), result.getString("error").startsWith("Brak papieru [ctx=Failed to start receipt"));
    assertTrue(result.getString("diagLog").contains("FAIL: RCP_START error"));
    assertEquals("", printed());
  }

  @Test
  public void printInvoicePrintsBuyerAddressAndDeadline() throws Exception {
    connect();
    JSObject result = call("printInvoice", "{'items':[{'name':'Usługa','quantity':'3','price':250,'vat':'A'}],"
        + "'buyerName':'Firma Sp. z o.o.','buyerNip':'5260250274','buyerAddress':['ul. Polna 1','00-001 Warszawa'],"
        + "'paymentDeadline':'2026-12-31','paymentMethodDescription':'przelew'}");
    assertTrue(result.getBoolean("success"));
    // The invoice number printed is the receiptNumber the call resolved with; 3 x 2.50 gives the
    // 7.50 sum.
    assertPrinted("FAKTURA nr " + result.getInt("receiptNumber"), "Nabywca: Firma Sp. z o.o.", "NIP: 5260250274",
        "ul. Polna 1", "00-001 Warszawa", "SUMA PLN  7.50", "Forma płatności: przelew", "Termin płatności: 2026-12-31");
  }

  @Test
  public void itemErrorsAfterTheStartAbortTheReceiptOrInvoiceAndCancelTransactionResolves() throws Exception {
    connect();
    // Rate H is refused at item 2, after the receipt has started, so the printer cancels the
    // receipt and the call rejects with the item number.
    String error = app.call("AldelinPrinter.printReceipt",
        receipt(ITEM + ",{'name':'Sok','quantity':'1','price':500,'vat':'H'}", "")).error();
    assertTrue(error, error.contains("(nr 2) ma nieprawidłową stawkę PTU: 'H'"));
    assertPrinted("PARAGON ANULOWANY");
    paper.reset();
    // An item with no vat rate rejects the invoice the same way, cancelling it after it started.
    error = app.call("AldelinPrinter.printInvoice", "{'items':[{'name':'Usługa','quantity':'3','price':250}]}").error();
    assertTrue(error, error.contains("(nr 1) nie ma stawki VAT (PTU)"));
    assertPrinted("FAKTURA ANULOWANY");
    paper.reset();
    // A missing price resolves with an error field instead of rejecting, yet the receipt is still
    // cancelled.
    JSObject result = call("printReceipt", receipt("{'name':'Woda','quantity':'1','vat':'A'}", ""));
    assertTrue(result.getString("error"), result.getString("error").startsWith("Invalid data format"));
    assertPrinted("PARAGON ANULOWANY");
    // Must resolve even though no transaction is left open.
    call("cancelTransaction", "{}");
  }

  @Test
  public void printDailyReportPrintsAndResetsTheDayTotals() throws Exception {
    connect();
    // The first report clears totals left by earlier tests on the shared printer, so the second
    // shows only this receipt's 10.00 under A.
    call("printDailyReport", "{}");
    call("printReceipt", receipt(ITEM, "{'method':'cash','amount':1000}"));
    paper.reset();
    call("printDailyReport", "{}");
    assertPrinted("PTU A  10.00", "RAZEM  10.00");
  }

  @Test
  public void printerErrorResolvesUnsuccessfulWithTheDeviceMessage() throws Exception {
    connect();
    // A quantity with a leading space is refused by the printer itself with code 4, which the call
    // resolves as errorCode.
    JSObject result = call("printReceipt", receipt(ITEM + ",{'name':'Sok','quantity':' 2','price':500,'vat':'A'}", ""));
    assertFalse(result.getBoolean("success"));
    assertEquals(4, result.getInt("errorCode"));
    assertTrue(result.getString("error"), result.getString("error").startsWith("Nieprawidłowa ilość (kod: 4) [ctx=Failed to add item: Sok"));
    assertPrinted("PARAGON ANULOWANY");
  }

  @Test
  public void printPeriodicReportPrintsTheWholeMonth() throws Exception {
    connect();
    // The report covers the given month from its first day to its last.
    call("printPeriodicReport", "{'year':2024,'month':2,'type':1}");
    assertPrinted("RAPORT OKRESOWY typ 1", "OD 1.2.24 DO 29.2.24");
  }

  @Test
  public void openDrawerOpensIt() throws Exception {
    connect();
    call("openDrawer", "{}");
    assertPrinted("SZUFLADA OTWARTA");
  }

  @Test
  public void printNonFiscalPrintsItsLines() throws Exception {
    connect();
    call("printNonFiscal", "{'transactionId':'T-7','lines':[{'text':'Zamówienie 12'},{'text':'Stolik 4','fontSize':2}]}");
    // Lines print in order, each after the [drukarka] prefix; the fontSize field does not change
    // the captured text.
    assertPrinted("WYDRUK NIEFISKALNY T-7\n[drukarka] Zamówienie 12\n[drukarka] Stolik 4");
  }
}
