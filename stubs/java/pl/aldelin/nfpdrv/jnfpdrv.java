// Stand-in for the Aldelin fiscal printer driver (the native nfpdrv / jnfpdrv libraries, not served
// here): a TCP client. Each device command goes to the printer as one JSON line, the command name
// under "cmd" and the packet's fields beside it; the printer answers with one JSON line: "ok", on
// failure its error "code" and "desc", a "value", and its status flags.
package pl.aldelin.nfpdrv;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;

public final class jnfpdrv {
  public static final int DEV_TYPE_PRN_ONLINE = 1;
  public static final int NFLAGS_CASH_CONTROL = 1;
  public static final int NDRV_ERROR = -1;
  public static final int NDRV_LEN_IGNORE = -1;

  // Requests the driver answers itself.
  public static final int NDRV_UTF_8 = 100;
  public static final int NDRV_READ_DLE2 = 101;

  // Device commands; each value indexes its name in COMMANDS.
  public static final int NDRV_SEND_DLE2 = 0;
  public static final int NDRV_COMPLETE_CHECK = 1;
  public static final int NDRV_ABORT = 2;
  public static final int NDRV_RCP_START = 3;
  public static final int NDRV_RCP_ITEM = 4;
  public static final int NDRV_RCP_PAYMENT = 5;
  public static final int NDRV_RCP_END = 6;
  public static final int NDRV_INV_ONLINE_START = 7;
  public static final int NDRV_INV_ITEM = 8;
  public static final int NDRV_INV_END = 9;
  public static final int NDRV_NONFISCAL_PRINTOUT_OPEN = 10;
  public static final int NDRV_NONFISCAL_PRINTOUT_LINE = 11;
  public static final int NDRV_NONFISCAL_PRINTOUT_CLOSE = 12;
  public static final int NDRV_RUN_DAILY_REPORT = 13;
  public static final int NDRV_PERIODIC_REPORT_BY_DATE = 14;
  public static final int NDRV_OPEN_DRAVER = 15;
  public static final int NDRV_SEND_PACKET = 16;

  private static final String[] COMMANDS = {
    "DLE2", "COMPLETE_CHECK", "ABORT", "RCP_START", "RCP_ITEM", "RCP_PAYMENT", "RCP_END",
    "INV_START", "INV_ITEM", "INV_END", "NF_OPEN", "NF_LINE", "NF_CLOSE",
    "DAILY_REPORT", "PERIODIC_REPORT", "DRAWER", "PACKET"
  };

  /** Driver error codes, as getErrorCodeFromDriver() gives them. */
  static final int DRV_NO_CONNECTION = 1;
  static final int DRV_IO_ERROR = 2;

  private static final int CONNECT_TIMEOUT_MS = 3000;
  private static final int READ_TIMEOUT_MS = 10000;
  /** Text goes out in the Polish code page until NDRV_UTF_8 switches the driver to UTF-8. */
  private static final Charset DEFAULT_CHARSET = Charset.forName("windows-1250");

  private static Charset charset = DEFAULT_CHARSET;
  private static Socket socket;
  private static BufferedReader in;
  private static Writer log;
  private static JSONObject lastStatus;
  private static final LastError lastError = new LastError();

  private jnfpdrv() {}

  public static synchronized int ndrv_init(int deviceType) {
    charset = DEFAULT_CHARSET;
    return 0;
  }

  /** Writes every line sent and received to nfpdrv.log in dir. */
  public static synchronized int ndrv_enable_log(String dir) {
    try {
      if (log != null) log.close();
      log = new OutputStreamWriter(new FileOutputStream(new File(dir, "nfpdrv.log"), true), StandardCharsets.UTF_8);
      return 0;
    } catch (IOException e) {
      return NDRV_ERROR;
    }
  }

  /** Returns non-zero when connected, 0 when the printer cannot be reached. */
  public static synchronized int ndrv_open_tcpip(String ip, int port) {
    ndrv_close();
    Socket s = new Socket();
    try {
      s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
      s.setSoTimeout(READ_TIMEOUT_MS);
      in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      socket = s;
      log("open " + ip + ":" + port);
      return 1;
    } catch (IOException e) {
      try { s.close(); } catch (IOException ignored) {}
      driverError(DRV_NO_CONNECTION);
      return 0;
    }
  }

  public static synchronized int ndrv_close() {
    if (socket != null) {
      try { socket.close(); } catch (IOException ignored) {}
      log("close");
    }
    socket = null;
    in = null;
    lastStatus = null;
    return 0;
  }

  /**
   * Device commands return 0 (NDRV_COMPLETE_CHECK: 0 when no transaction is open, else non-zero)
   * or NDRV_ERROR when the printer refuses or cannot be reached.
   */
  public static synchronized int ndrv_ioctrl(int request, Object packet, int length, int flags) {
    if (request == NDRV_UTF_8) {
      charset = StandardCharsets.UTF_8;
      return 0;
    }
    if (request == NDRV_READ_DLE2) return readDle2((DLE2Status) packet);
    JSONObject reply = exchange(COMMANDS[request], packet);
    if (reply == null) return NDRV_ERROR;
    if (request == NDRV_SEND_DLE2) lastStatus = reply;
    if (!reply.optBoolean("ok")) {
      lastError.errorCodeFromDevice = reply.optInt("code");
      lastError.errorDescriptionDevice = reply.optString("desc");
      lastError.errorCodeFromDriver = 0;
      lastError.dle = flags(reply.optInt("online"), reply.optInt("paperOut"), reply.optInt("printerErr"));
      return NDRV_ERROR;
    }
    return reply.optInt("value");
  }

  public static synchronized int ndrv_get_last_error(LastError target) {
    target.errorCodeFromDevice = lastError.errorCodeFromDevice;
    target.errorDescriptionDevice = lastError.errorDescriptionDevice;
    target.errorCodeFromDriver = lastError.errorCodeFromDriver;
    target.dle = lastError.dle;
    return 0;
  }

  private static int readDle2(DLE2Status status) {
    if (lastStatus == null) return NDRV_ERROR;
    status.paperOut = lastStatus.optInt("paperOut");
    status.endingPaper = lastStatus.optInt("paperEnding");
    status.transactionMode = lastStatus.optInt("transactionMode");
    status.lastError = lastStatus.optInt("lastError");
    status.lastPrintoutNr = lastStatus.optInt("lastPrintoutNr");
    return 0;
  }

  /** Sends one command line and reads the reply; null (and a driver error) when that fails. */
  private static JSONObject exchange(String command, Object packet) {
    if (socket == null) {
      driverError(DRV_NO_CONNECTION);
      return null;
    }
    try {
      JSONObject line = new JSONObject().put("cmd", command);
      if (packet != null) {
        for (Field field : packet.getClass().getDeclaredFields()) {
          if (field.isSynthetic() || Modifier.isStatic(field.getModifiers())) continue;
          Object value = field.get(packet);
          if (value != null) line.put(field.getName(), value);
        }
      }
      log(">> " + line);
      OutputStream out = socket.getOutputStream();
      out.write((line + "\n").getBytes(charset));
      out.flush();
      String answer = in.readLine();
      log("<< " + answer);
      if (answer == null) throw new EOFException("connection closed by the printer");
      return new JSONObject(answer);
    } catch (IOException | JSONException | IllegalAccessException e) {
      driverError(DRV_IO_ERROR);
      return null;
    }
  }

  private static void driverError(int code) {
    lastError.errorCodeFromDevice = 0;
    lastError.errorDescriptionDevice = "";
    lastError.errorCodeFromDriver = code;
    lastError.dle = flags(0, 0, 0);
  }

  private static DLEStatus flags(int online, int paperOut, int printerErr) {
    DLEStatus dle = new DLEStatus();
    dle.isOnline = online;
    dle.isPaperOut = paperOut;
    dle.isPrinterErr = printerErr;
    return dle;
  }

  private static void log(String text) {
    if (log == null) return;
    try {
      log.write(text + "\n");
      log.flush();
    } catch (IOException ignored) {
      // The log is only a diagnostic aid.
    }
  }
}
