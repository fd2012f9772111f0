/*
 * Exposes a network fiscal printer to a Capacitor web app through the native jnfpdrv driver, plus
 * plain-socket tools for finding printers on the local subnet. connect checks the printer once,
 * stores its IP and port and sets isConnected; after that, each print, report, status or drawer
 * call queues work on the single-thread executor. That work closes any open driver link, opens a
 * fresh TCP link to the stored address, sends driver packets and closes the link again. The fields
 * isConnected, lastConnectedIp/Port, isSdkConnectionOpen, wifiBound and diagLog are shared by all
 * these paths, so their order of updates matters. Failures are reported either by rejecting the
 * call or by resolving an object with success=false, depending on the method and step.
 */
package pl.aldelin.capacitor;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import pl.aldelin.nfpdrv.AbortTransaction;
import pl.aldelin.nfpdrv.DLE2Status;
import pl.aldelin.nfpdrv.DailyReport;
import pl.aldelin.nfpdrv.EndInvoice;
import pl.aldelin.nfpdrv.EndReceipt;
import pl.aldelin.nfpdrv.Item;
import pl.aldelin.nfpdrv.LastError;
import pl.aldelin.nfpdrv.NonFiscalPrintout;
import pl.aldelin.nfpdrv.Packet;
import pl.aldelin.nfpdrv.Payment;
import pl.aldelin.nfpdrv.PeriodicReport;
import pl.aldelin.nfpdrv.StartInvoice;
import pl.aldelin.nfpdrv.StartReceipt;
import pl.aldelin.nfpdrv.jnfpdrv;

/**
 * Aldelin printer plugin for Capacitor
 */
@CapacitorPlugin(name = "AldelinPrinter")
public class AldelinPrinterPlugin extends Plugin {

    private static final String TAG = "AldelinPrinter";
    /**
     * Set by connect after the driver link opens, and by reconnectInternal; cleared by disconnect,
     * failed connects, failed reconnects and handleOnDestroy. It means a printer was reached at
     * lastConnectedIp, not that a driver link is open now. The print, report and drawer methods
     * check it on the calling thread before queuing any work.
     */
    private boolean isConnected = false;
    /**
     * Guards initializeDriver so ndrv_init, log setup and the UTF-8 switch run once per plugin
     * instance. handleOnDestroy clears it, so a later connect would initialize the driver again.
     */
    private boolean isInitialized = false;
    /**
     * Tracks whether the plugin left a driver link open. Each operation closes it first when it is
     * true and sets it only after ndrv_open_tcpip returns non-zero, so a stale true value only
     * causes one extra close.
     */
    private boolean isSdkConnectionOpen = false;
    /**
     * Written only by a successful connect and never reset. After disconnect the value stays, so
     * the isConnected flag alone keeps print methods from running.
     */
    private String lastConnectedIp = null;   // Last known printer IP — used for auto-reconnect
    /**
     * Matches the default port in connect, so reconnectInternal has a port even before the first
     * connect sets one.
     */
    private int lastConnectedPort = 6001;
    /**
     * Its single worker runs all driver work, network scans and connection tests in the order they
     * were queued, so two driver links never overlap. A scan task waits for all of its probe
     * threads, so a print queued during a scan starts only after the scan resolves.
     */
    private java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    private java.util.concurrent.ExecutorService scanExecutor = java.util.concurrent.Executors.newFixedThreadPool(10);
    /**
     * Set by scanForPrinters, cleared by stopScan or when the scan task ends. The scan loops and
     * each probe thread read it to stop early, and a second scan is rejected while it is true.
     */
    private java.util.concurrent.atomic.AtomicBoolean isScanning = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Set only from the result of bindToWifi and cleared only by unbindFromWifi. printReceipt and
     * reconnectInternal call bindToWifi again while it is true.
     */
    private boolean wifiBound = false;  // Whether process is bound to WiFi network
    /**
     * Holds timestamped trace entries. printReceipt clears it at the start, and waitForCompletion,
     * handlePrinterError and printInvoice append to it. The list is joined with newlines into the
     * diagLog field of printReceipt results and error responses. It is a synchronized list, so
     * single add and clear calls from any thread don't corrupt it.
     */
    private final java.util.List<String> diagLog = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    private void dlog(String msg) {
        // Builds a new formatter on each call and stamps the entry with local wall-clock time to
        // the millisecond. The entry then goes both to diagLog and to the debug log under the same
        // tag.
        String ts = new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US).format(new java.util.Date());
        String entry = ts + " " + msg;
        diagLog.add(entry);
        Log.d(TAG, entry);
    }

    @Override
    public void load() {
        // Runs the Capacitor base setup before the native libraries load.
        super.load();
        // Loads the two native libraries in this order. If either fails, the error is only logged
        // and the plugin still loads. Later jnfpdrv calls then throw UnsatisfiedLinkError, which
        // is an Error and not an Exception, so only the catch (Throwable) blocks around the DLE2
        // calls catch it.
        try {
            System.loadLibrary("nfpdrv");
            System.loadLibrary("jnfpdrv");
            Log.i(TAG, "Aldelin libraries loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load Aldelin libraries: " + e.getMessage());
        }
    }

    /**
     * Bind the current process to the WiFi network.
     * Used as a fallback when the SDK cannot open a connection to the printer.
     */
    private boolean bindToWifi() {
        try {
            // Reads the connectivity service from the application context, so the lookup does not
            // depend on a particular activity.
            android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager)
                getContext().getApplicationContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return false;
            }

            // Find the WiFi network
            android.net.Network[] networks = connectivityManager.getAllNetworks();
            // Walks the networks in the order getAllNetworks returns them and stops at the first
            // one with Wi-Fi transport. Only that network is tried. If binding to it fails, false
            // is returned without trying any others.
            for (android.net.Network network : networks) {
                android.net.NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                    // Binding the process routes sockets created afterwards in this process over
                    // that network. The connect, reconnect and receipt paths retry ndrv_open_tcpip
                    // after this succeeds.
                    boolean bound = connectivityManager.bindProcessToNetwork(network);
                    Log.i(TAG, "Bound process to WiFi network: " + bound);
                    wifiBound = bound;
                    return bound;
                }
            }

            Log.w(TAG, "No WiFi network found to bind to");
            // Reached when no network reports Wi-Fi transport. wifiBound keeps its earlier value
            // here, because only the found-network branch and unbindFromWifi change it.
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error binding to WiFi: " + e.getMessage());
            return false;
        }
    }

    /**
     * Unbind the process from WiFi network.
     */
    private void unbindFromWifi() {
        // Does nothing unless an earlier bindToWifi succeeded. If the manager is null or the call
        // throws, wifiBound stays true.
        if (!wifiBound) return;
        try {
            android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager)
                getContext().getApplicationContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Passing null clears the process-wide binding, so later sockets use the system
                // default network again.
                connectivityManager.bindProcessToNetwork(null);
                wifiBound = false;
                Log.i(TAG, "Unbound process from WiFi network");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error unbinding from WiFi: " + e.getMessage());
        }
    }

    /**
     * Low-level TCP port check.
     * Returns true if a TCP connection can be established to ip:port within timeout.
     */
    private boolean rawTcpCheck(String ip, int port, int timeoutMs) {
        // Returns true only when the TCP handshake finishes within timeoutMs. Refusal, timeout, an
        // unresolvable name and any other exception all give false. The finally block closes the
        // socket on every path, and no data is sent or read.
        java.net.Socket sock = null;
        try {
            sock = new java.net.Socket();
            sock.connect(new java.net.InetSocketAddress(ip, port), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try { if (sock != null) sock.close(); } catch (Exception ex) {}
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The Capacitor base teardown runs before the plugin's own cleanup.
        super.handleOnDestroy();

        // Shutdown thread pools
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts a running task, ending sleeps in printReceipt and
            // waitForCompletion early; afterwards any plugin method that queues work throws
            // RejectedExecutionException. The task gets up to 3 s to end its driver calls before
            // the link is closed below.
            executor.shutdownNow();
            // Waits for the running driver task so the ndrv_close below does not interleave with
            // its driver calls. An interrupt during the wait restores the interrupt flag and moves
            // on to the close.
            try { executor.awaitTermination(3, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            Log.i(TAG, "Main executor shutdown");
        }
        // Stopped without waiting, since no driver call runs on this pool.
        if (scanExecutor != null && !scanExecutor.isShutdown()) {
            scanExecutor.shutdownNow();
            Log.i(TAG, "Scan executor shutdown");
        }

        // Close SDK connection
        if (isSdkConnectionOpen) {
            // Closes the link only after the executor wait above, so an unfinished task's link is
            // still cleared. A thrown close leaves isSdkConnectionOpen true, but isConnected and
            // isInitialized are reset either way.
            try {
                jnfpdrv.ndrv_close();
                isSdkConnectionOpen = false;
                Log.i(TAG, "SDK connection closed on destroy");
            } catch (Exception e) {
                Log.e(TAG, "Error closing SDK connection on destroy: " + e.getMessage());
            }
        }

        isConnected = false;
        isInitialized = false;
    }

    private void initializeDriver() {
        // The steps run in this order: driver init, file logging, then UTF-8 text mode. The flag
        // is set last, so if ndrv_init or the UTF-8 call throws, the flag stays false and the next
        // connect or reconnect tries the whole setup again.
        if (!isInitialized) {
            jnfpdrv.ndrv_init(jnfpdrv.DEV_TYPE_PRN_ONLINE);
            // Enable Aldelin SDK logging to file for diagnostics
            try {
                // The log folder sits in the app's private data directory. mkdirs creates missing
                // parents, and its result is ignored because a failure to enable logging only
                // leads to the warning below.
                String logDir = getContext().getApplicationInfo().dataDir + "/aldelin_log";
                java.io.File logFolder = new java.io.File(logDir);
                if (!logFolder.exists()) logFolder.mkdirs();
                jnfpdrv.ndrv_enable_log(logDir);
                Log.i(TAG, "Aldelin SDK logging enabled: " + logDir);
            } catch (Exception e) {
                Log.w(TAG, "Could not enable Aldelin logging: " + e.getMessage());
            }
            // Sets UTF-8 once at init with null data and zero length. Each print method sends the
            // same switch again with NDRV_LEN_IGNORE after opening its own link.
            jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_UTF_8, null, 0, 0);
            isInitialized = true;
            Log.i(TAG, "Driver initialized");
        }
    }

    /**
     * Get network info (device IP and subnet) for display in UI.
     */
    @PluginMethod
    public void getNetworkInfo(PluginCall call) {
        // Looks for the device IPv4 address in three passes, each only when the earlier ones found
        // nothing. The passes are the link addresses of a Wi-Fi or Ethernet network, then the
        // Wi-Fi connection info, then any interface that is up and not loopback. Each pass
        // swallows its own exceptions, so the call always resolves. ip and subnet are null when
        // all passes fail, while getSubnet falls back to a fixed prefix instead.
        String deviceIp = null;
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                getContext().getApplicationContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                for (android.net.Network network : cm.getAllNetworks()) {
                    android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    if (caps == null) continue;
                    if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        android.net.LinkProperties lp = cm.getLinkProperties(network);
                        if (lp == null) continue;
                        for (android.net.LinkAddress la : lp.getLinkAddresses()) {
                            java.net.InetAddress addr = la.getAddress();
                            // IPv6 and loopback addresses are skipped. The first IPv4 address of
                            // the first matching network wins, and the break below stops the outer
                            // loop too.
                            if (addr instanceof java.net.Inet4Address && !addr.isLoopbackAddress()) {
                                deviceIp = addr.getHostAddress();
                                break;
                            }
                        }
                        if (deviceIp != null) break;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "[getNetworkInfo] ConnectivityManager: " + e.getMessage());
        }

        // Fallback: WifiManager
        if (deviceIp == null) {
            try {
                android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager)
                    getContext().getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    // The int keeps the first octet in its lowest byte, so the bytes are printed
                    // from low to high. Bytes b0 (lowest) to b3 become "b0.b1.b2.b3". A value of 0
                    // means no address, and the pass then leaves deviceIp null.
                    int ipInt = wifiManager.getConnectionInfo().getIpAddress();
                    if (ipInt != 0) {
                        deviceIp = String.format("%d.%d.%d.%d",
                            ipInt & 0xff, (ipInt >> 8) & 0xff,
                            (ipInt >> 16) & 0xff, (ipInt >> 24) & 0xff);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "[getNetworkInfo] WifiManager: " + e.getMessage());
            }
        }

        // Fallback: NetworkInterface
        if (deviceIp == null) {
            try {
                java.util.List<java.net.NetworkInterface> interfaces =
                    java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces());
                // This pass takes the first interface that is up and not loopback, whatever its
                // name. getSubnet's last pass skips rmnet interfaces; this one does not.
                for (java.net.NetworkInterface ni : interfaces) {
                    if (ni.isLoopback() || !ni.isUp()) continue;
                    for (java.net.InetAddress addr : java.util.Collections.list(ni.getInetAddresses())) {
                        if (addr instanceof java.net.Inet4Address && !addr.isLoopbackAddress()) {
                            deviceIp = addr.getHostAddress();
                            break;
                        }
                    }
                    if (deviceIp != null) break;
                }
            } catch (Exception e) {
                Log.w(TAG, "[getNetworkInfo] NetworkInterface: " + e.getMessage());
            }
        }

        JSObject ret = new JSObject();
        ret.put("ip", deviceIp);
        // Cuts the address at its last dot, so "a.b.c.d" becomes "a.b.c". Every pass above stores
        // only IPv4 text, so a dot is always present when deviceIp is not null.
        String subnet = deviceIp != null ? deviceIp.substring(0, deviceIp.lastIndexOf('.')) : null;
        ret.put("subnet", subnet);
        Log.i(TAG, "[getNetworkInfo] ip=" + deviceIp);
        call.resolve(ret);
    }

    /**
     * Get the subnet prefix (first 3 octets) for the device's local network.
     * Defaults to 192.168.1 when no address can be found.
     */
    private String getSubnet() {
        // Method 1: ConnectivityManager — WiFi or Ethernet network
        try {
            // Returns the /24 prefix of the first IPv4 address on the first Wi-Fi or Ethernet
            // network. Any exception only logs and falls through to the WifiManager pass.
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                getContext().getApplicationContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                android.net.Network[] networks = cm.getAllNetworks();
                Log.i(TAG, "[getSubnet] ConnectivityManager: " + networks.length + " networks found");
                for (android.net.Network network : networks) {
                    android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    if (caps == null) continue;
                    boolean isWifi = caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI);
                    boolean isEthernet = caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET);
                    Log.d(TAG, "[getSubnet] Network " + network + " wifi=" + isWifi + " ethernet=" + isEthernet);
                    if (!isWifi && !isEthernet) continue;
                    android.net.LinkProperties lp = cm.getLinkProperties(network);
                    if (lp == null) continue;
                    Log.d(TAG, "[getSubnet] LinkProperties iface=" + lp.getInterfaceName() + " addresses=" + lp.getLinkAddresses());
                    for (android.net.LinkAddress la : lp.getLinkAddresses()) {
                        java.net.InetAddress addr = la.getAddress();
                        if (addr instanceof java.net.Inet4Address && !addr.isLoopbackAddress()) {
                            String ip = addr.getHostAddress();
                            // Drops the last octet, for example "a.b.c.d" gives "a.b.c".
                            // scanForPrinters then appends 1 to 254 to this prefix.
                            String subnet = ip.substring(0, ip.lastIndexOf('.'));
                            Log.i(TAG, "[getSubnet] ✓ ConnectivityManager WiFi/Ethernet subnet: " + subnet
                                    + " (iface=" + lp.getInterfaceName() + ", full IP=" + ip + ")");
                            return subnet;
                        }
                    }
                }
                Log.w(TAG, "[getSubnet] ConnectivityManager: no WiFi/Ethernet network with IPv4 found");
            }
        } catch (Exception e) {
            Log.e(TAG, "[getSubnet] ConnectivityManager error: " + e.getMessage());
        }

        // Method 2: WifiManager as backup
        try {
            android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager)
                getContext().getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if (wifiManager != null) {
                int ipInt = wifiManager.getConnectionInfo().getIpAddress();
                Log.i(TAG, "[getSubnet] WifiManager raw IP int: " + ipInt);
                if (ipInt != 0) {
                    // Uses only the three low bytes, which hold the first three octets. A non-zero
                    // int whose low three bytes are all zero gives "0.0.0"; that case is refused
                    // below and the method falls through to the interface pass.
                    String subnet = String.format("%d.%d.%d",
                        (ipInt & 0xff), (ipInt >> 8 & 0xff), (ipInt >> 16 & 0xff));
                    Log.i(TAG, "[getSubnet] WifiManager subnet: " + subnet);
                    if (!subnet.equals("0.0.0")) return subnet;
                }
                Log.w(TAG, "[getSubnet] WifiManager returned 0.0.0.0");
            }
        } catch (Exception e) {
            Log.e(TAG, "[getSubnet] WifiManager error: " + e.getMessage());
        }

        // Method 3: Java NetworkInterface — prefer wlan/wifi interface, exclude mobile data (rmnet*)
        try {
            java.util.List<java.net.NetworkInterface> interfaces =
                java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces());

            Log.i(TAG, "[getSubnet] NetworkInterface: " + interfaces.size() + " interfaces");
            for (java.net.NetworkInterface ni : interfaces) {
                Log.d(TAG, "[getSubnet] Interface: " + ni.getName()
                        + " up=" + ni.isUp() + " loopback=" + ni.isLoopback());
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (java.net.InetAddress addr : java.util.Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof java.net.Inet4Address && !addr.isLoopbackAddress()) {
                        String ip = addr.getHostAddress();
                        String iface = ni.getName();
                        Log.i(TAG, "[getSubnet] Found IPv4 on " + iface + ": " + ip);
                        // Prefer wlan/wifi interfaces
                        if (iface.startsWith("wlan") || iface.startsWith("wifi")) {
                            String subnet = ip.substring(0, ip.lastIndexOf('.'));
                            Log.i(TAG, "[getSubnet] ✓ WiFi interface " + iface + " subnet: " + subnet);
                            return subnet;
                        }
                    }
                }
            }

            // Fallback: first non-loopback, non-mobile-data interface with IPv4
            for (java.net.NetworkInterface ni : interfaces) {
                // The second loop goes over the same list again and takes the first IPv4 address
                // on an interface that is up, not loopback and not rmnet.
                if (ni.isLoopback() || !ni.isUp()) continue;
                String iface = ni.getName();
                if (iface.startsWith("rmnet")) continue; // skip mobile data
                for (java.net.InetAddress addr : java.util.Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof java.net.Inet4Address && !addr.isLoopbackAddress()) {
                        String ip = addr.getHostAddress();
                        String subnet = ip.substring(0, ip.lastIndexOf('.'));
                        Log.i(TAG, "[getSubnet] ✓ Fallback interface " + ni.getName() + " subnet: " + subnet);
                        return subnet;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "[getSubnet] NetworkInterface error: " + e.getMessage());
        }

        Log.w(TAG, "[getSubnet] ✗ All methods failed, defaulting to 192.168.1");
        // Reached when all three methods find nothing or throw. Scans then probe this fixed
        // prefix.
        return "192.168.1";
    }

    /**
     * Check if a single IP:port has a printer.
     * Returns a JSObject with printer info if found, null otherwise.
     */
    private JSObject checkPrinter(String ip, int port, int timeoutMs) {
        // A printer is any host that accepts a TCP connection on the port; no bytes are exchanged,
        // so any service listening there counts. responseTime covers socket creation plus the
        // handshake.
        java.net.Socket sock = null;
        long start = System.currentTimeMillis();
        try {
            sock = new java.net.Socket();
            sock.connect(new java.net.InetSocketAddress(ip, port), timeoutMs);

            long responseTime = System.currentTimeMillis() - start;
            // Maps the three default scan ports to fixed display labels and any other port to a
            // generic label. The label comes from the port number alone, not from anything the
            // device sends.
            String name = port == 6666 ? "Posnet" : (port == 6001 ? "Aldelin" : (port == 9100 ? "ESC/POS" : "Drukarka"));

            // Try to get MAC address from ARP table
            String mac = getMacFromArp(ip);

            JSObject printer = new JSObject();
            printer.put("ip", ip);
            printer.put("port", port);
            printer.put("name", name);
            printer.put("responseTime", responseTime);
            if (mac != null) {
                printer.put("mac", mac);
            }

            Log.i(TAG, "Found printer at " + ip + ":" + port + " (response: " + responseTime + "ms, mac: " + mac + ")");
            return printer;
        } catch (Exception e) {
            // Port closed or timeout - not a printer
            return null;
        } finally {
            try {
                if (sock != null) sock.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Try to get MAC address from ARP cache (/proc/net/arp)
     */
    private String getMacFromArp(String ip) {
        // Reads the kernel ARP table line by line. Columns are split on whitespace: column 0 is
        // the IP and column 3 the hardware address. The first row for the IP with a non-zero
        // address wins and is returned in lower case. An unreadable file is logged and gives null.
        try {
            try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader("/proc/net/arp"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 4 && parts[0].equals(ip)) {
                        String mac = parts[3];
                        // A row whose address is all zeros is skipped, and the search goes on to
                        // later rows for the same IP.
                        if (!mac.equals("00:00:00:00:00:00")) {
                            return mac.toLowerCase();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getMacFromArp: " + e.getMessage());
        }
        return null;
    }

    @PluginMethod
    public void scanForPrinters(PluginCall call) {
        // Rejects a second scan while the flag is set, without touching the scan already running.
        if (isScanning.get()) {
            call.reject("Scan already in progress");
            return;
        }

        // timeout applies to each single connect attempt. getSubnet runs even when JS passes a
        // subnet, because it is evaluated as the default argument.
        int timeout = call.getInt("timeout", 500);
        String subnet = call.getString("subnet", getSubnet());

        // Parse port(s) — supports single "port" or multiple "ports" as "6666,6001,9100"
        String portsStr = call.getString("ports", null);
        int singlePort = call.getInt("port", 0);
        int[] ports;
        // A non-empty "ports" string wins over "port". Each comma-separated part is trimmed and
        // parsed, so "6666, 9100" gives {6666, 9100}. A part that is not a number throws
        // NumberFormatException out of this method before the flag is set. With neither option,
        // the three default ports are scanned.
        if (portsStr != null && !portsStr.isEmpty()) {
            String[] parts = portsStr.split(",");
            ports = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                ports[i] = Integer.parseInt(parts[i].trim());
            }
        } else if (singlePort > 0) {
            ports = new int[]{singlePort};
        } else {
            // Default: scan common printer ports
            ports = new int[]{6666, 6001, 9100};
        }

        // The flag is set before the task is queued. If stopScan runs before the executor starts
        // the task, the loops break at once and the call resolves with completed=false and no
        // hosts scanned.
        isScanning.set(true);

        // Build port description for logging
        StringBuilder portDesc = new StringBuilder();
        for (int p : ports) {
            if (portDesc.length() > 0) portDesc.append(",");
            portDesc.append(p);
        }
        Log.i(TAG, "[scanForPrinters] subnet=" + subnet + " ports=[" + portDesc + "] timeout=" + timeout + "ms");

        executor.execute(() -> {
            java.util.List<JSObject> foundPrinters = new java.util.ArrayList<>();
            java.util.concurrent.atomic.AtomicInteger scanned = new java.util.concurrent.atomic.AtomicInteger(0);
            // Hosts .1 through .254 times the number of ports; three ports gives 762 checks. The
            // value is only used in log lines.
            int totalHosts = 254 * ports.length;

            // Scan each IP in subnet, one thread per IP:port check
            java.util.List<Thread> threads = new java.util.ArrayList<>();

            Log.i(TAG, "[scanForPrinters] Starting scan: " + totalHosts + " checks" +
                  " (254 IPs x " + ports.length + " ports)");

            for (int i = 1; i <= 254; i++) {
                if (!isScanning.get()) break;

                final String ip = subnet + "." + i;
                for (int port : ports) {
                    if (!isScanning.get()) break;

                    // Each IP and port pair gets its own new Thread, not a pool thread. The lambda
                    // captures ip and port as effectively final copies.
                    Thread t = new Thread(() -> {
                        if (!isScanning.get()) return;

                        JSObject printer = checkPrinter(ip, port, timeout);
                        if (printer != null) {
                            // The list is a plain ArrayList, so probe threads add to it only while
                            // holding its lock. The code reads it after all joins, and join makes
                            // those adds visible.
                            synchronized(foundPrinters) {
                                foundPrinters.add(printer);
                            }
                        }

                        scanned.incrementAndGet();
                    });

                    threads.add(t);
                    t.start();
                }

                // Limit threads to avoid overwhelming the device
                if (threads.size() >= 30) {
                    for (Thread t : threads) {
                        // An interrupt while joining is ignored and the join loop goes on to the
                        // next thread.
                        try { t.join(); } catch (InterruptedException e) {}
                    }
                    threads.clear();
                }
            }

            // Join remaining threads
            for (Thread t : threads) {
                try { t.join(); } catch (InterruptedException e) {}
            }

            // completed is false only when stopScan cleared the flag. scannedHosts counts only
            // probes that actually ran, so it is smaller than totalHosts after a stop. Found
            // printers are listed in the order their probes finished, not in IP order.
            boolean completed = isScanning.get();
            isScanning.set(false);

            JSObject result = new JSObject();
            JSArray printersArray = new JSArray();
            for (JSObject p : foundPrinters) {
                printersArray.put(p);
            }
            result.put("printers", printersArray);
            result.put("completed", completed);
            result.put("scannedHosts", scanned.get());
            result.put("subnet", subnet);

            Log.i(TAG, "[scanForPrinters] DONE. subnet=" + subnet +
                  " found=" + foundPrinters.size() +
                  " scanned=" + scanned.get() + "/" + totalHosts);

            call.resolve(result);
        });
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        Log.i(TAG, "Stopping network scan");
        // Only clears the flag. Probes already connecting finish their own timeout, and the scan
        // task still resolves the scan call with what it found, while this call resolves at once.
        isScanning.set(false);
        call.resolve();
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // ip is required. The port defaults to 6001, which is the same as lastConnectedPort's
        // starting value.
        String ipAddress = call.getString("ip");
        int port = call.getInt("port", 6001);
        int timeout = call.getInt("timeout", 5000);

        if (ipAddress == null || ipAddress.isEmpty()) {
            call.reject("IP address is required");
            return;
        }

        executor.execute(() -> {
            try {
                // The driver must be initialized before ndrv_open_tcpip. connect and
                // reconnectInternal are the only methods here that initialize it, so the other
                // driver operations depend on an earlier successful connect.
                initializeDriver();

                // Close previous connection if open
                if (isSdkConnectionOpen) {
                    jnfpdrv.ndrv_close();
                    isSdkConnectionOpen = false;
                }

                // Let Aldelin SDK manage the TCP connection.
                Log.i(TAG, "Connecting to printer at " + ipAddress + ":" + port);

                // Try connecting directly first
                int result = jnfpdrv.ndrv_open_tcpip(ipAddress, port);

                // If failed, try binding to WiFi and retry
                if (result == 0) {
                    // Retries once, and only if binding to Wi-Fi succeeded. If binding fails,
                    // result stays 0 and the failure path below runs.
                    Log.w(TAG, "SDK connect failed, trying WiFi binding...");
                    boolean bound = bindToWifi();
                    if (bound) {
                        result = jnfpdrv.ndrv_open_tcpip(ipAddress, port);
                    }
                }

                if (result == 0) {
                    isConnected = false;
                    isSdkConnectionOpen = false;
                    // The message is built from the driver's last error: paper, online and
                    // mechanism flags first, then the device code, then a generic text. The
                    // binding is undone before rejecting, so a failed connect leaves no process
                    // binding behind.
                    String error = getLastErrorMessage("Nie można połączyć z drukarką " + ipAddress + ":" + port);
                    Log.e(TAG, error);
                    unbindFromWifi();
                    call.reject(error);
                } else {
                    isSdkConnectionOpen = true;
                    // The address is stored before the DLE2 probe, so later operations use it even
                    // if the probe fails.
                    lastConnectedIp = ipAddress;
                    lastConnectedPort = port;

                    // Verify printer is real by sending DLE2 and reading response
                    isConnected = true;
                    try {
                        jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_SEND_DLE2, null, 0, 0);
                        DLE2Status dle2 = new DLE2Status();
                        jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_READ_DLE2, dle2, 0, 0);
                        Log.i(TAG, "Connected OK, lastPrintout=" + dle2.getLastPrintoutNr());
                    } catch (Throwable e) {
                        Log.w(TAG, "DLE2 check after connect: " + e.getMessage());
                    }
                    // Sent on this same link each time connect succeeds. Its result is only
                    // logged.
                    disableControlPrintout();

                    // The verification link is closed right away. Every later operation opens its
                    // own link to lastConnectedIp.
                    jnfpdrv.ndrv_close();
                    isSdkConnectionOpen = false;

                    Log.i(TAG, "Printer verified at " + ipAddress + ":" + port);
                    call.resolve();
                }
            } catch (Exception e) {
                // Resets both flags and the Wi-Fi binding, then rejects with the exception text.
                // lastConnectedIp keeps any value set before the exception.
                isConnected = false;
                isSdkConnectionOpen = false;
                unbindFromWifi();
                Log.e(TAG, "Connection error: " + e.getMessage());
                call.reject("Błąd połączenia: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Queued, so it runs after any print already waiting on the executor. It keeps
        // lastConnectedIp and lastConnectedPort, so a later reconnectInternal can still use them.
        executor.execute(() -> {
            try {
                if (isSdkConnectionOpen) {
                    jnfpdrv.ndrv_close();
                    isSdkConnectionOpen = false;
                    Log.i(TAG, "SDK connection closed on disconnect");
                }
                isConnected = false;
                unbindFromWifi();
                Log.i(TAG, "Disconnected from printer");
                call.resolve();
            } catch (Exception e) {
                call.reject("Disconnect error: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void isConnected(PluginCall call) {
        // Answers from the flag directly, without queuing or contacting the printer, so it can
        // report true while a queued disconnect has not run yet.
        JSObject result = new JSObject();
        result.put("connected", isConnected);
        call.resolve(result);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        executor.execute(() -> {
        try {
            JSObject status = new JSObject();

            // When not connected, the call resolves with errorCode 1 and every flag false instead
            // of rejecting.
            if (!isConnected || lastConnectedIp == null) {
                status.put("online", false);
                status.put("paperPresent", false);
                status.put("paperLow", false);
                status.put("fiscalMode", false);
                status.put("transactionOpen", false);
                status.put("errorCode", 1); // Not connected
                status.put("errorDescription", "Printer not connected");
                call.resolve(status);
                return;
            }

            // Temporarily open SDK connection to query status
            if (isSdkConnectionOpen) {
                // Status uses its own short-lived link, like the print methods, so it first closes
                // any link left open.
                jnfpdrv.ndrv_close();
                isSdkConnectionOpen = false;
            }
            int openResult = jnfpdrv.ndrv_open_tcpip(lastConnectedIp, lastConnectedPort);
            // On an open failure only online, errorCode and errorDescription are set; the paper
            // and transaction fields are left out.
            if (openResult == 0) {
                status.put("online", false);
                status.put("errorCode", -1);
                status.put("errorDescription", "Cannot open connection for status check");
                call.resolve(status);
                return;
            }
            isSdkConnectionOpen = true;

            try {
                // The DLE2 status request is sent first and then read into a DLE2Status object.
                // These are two separate driver calls, and the read must follow the send.
                jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_SEND_DLE2, null, 0, 0);
                DLE2Status dle2 = new DLE2Status();
                jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_READ_DLE2, dle2, 0, 0);

                status.put("online", true);
                // paperPresent is true when the paper-out flag is 0, and paperLow when the
                // ending-paper flag is 1. fiscalMode is set to true whenever this exchange runs.
                status.put("paperPresent", dle2.getPaperOut() == 0);
                status.put("paperLow", dle2.getEndingPaper() == 1);
                status.put("fiscalMode", true);

                // transactionOpen: 1 means transaction in progress, 0 means idle
                status.put("transactionOpen", dle2.getTransactionMode() == 1);

                status.put("errorCode", dle2.getLastError());
                status.put("lastReceiptNumber", dle2.getLastPrintoutNr());
            } catch (Throwable e) {
                Log.w(TAG, "Could not get DLE2 status: " + e.getMessage());
                // Fall back to default status values
                status.put("online", true);
                status.put("paperPresent", true);
                status.put("paperLow", false);
                status.put("fiscalMode", true);
                status.put("transactionOpen", false);
                status.put("errorCode", 0);
                status.put("lastReceiptNumber", 0);
            }

            // Close SDK connection after status check
            jnfpdrv.ndrv_close();
            isSdkConnectionOpen = false;

            call.resolve(status);
        } catch (Exception e) {
            Log.e(TAG, "Status error: " + e.getMessage());
            // Close SDK connection if open
            if (isSdkConnectionOpen) {
                try {
                    jnfpdrv.ndrv_close();
                } catch (Exception ignored) {}
                isSdkConnectionOpen = false;
            }
            JSObject errorStatus = new JSObject();
            errorStatus.put("online", false);
            errorStatus.put("errorCode", -1);
            errorStatus.put("errorDescription", e.getMessage());
            call.resolve(errorStatus);
        }
        }); // end executor.execute
    }

    /**
     * Verify that the SDK connection to the printer is still working.
     * Sends DLE2 status request and checks if printer responds.
     * Must be called while SDK connection is open.
     */
    private boolean verifyConnectionAlive() {
        // Counts as failed only when one of the two DLE2 calls throws; their return values are not
        // examined. An open link is needed before calling, and no link is opened or closed here.
        try {
            jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_SEND_DLE2, null, 0, 0);
            DLE2Status dle2 = new DLE2Status();
            jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_READ_DLE2, dle2, 0, 0);
            Log.i(TAG, "DLE2 verify OK, lastPrintoutNr=" + dle2.getLastPrintoutNr());
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "Connection verify failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Attempt to reconnect to the printer using last known IP/port.
     * Returns true if reconnection succeeded.
     */
    private boolean reconnectInternal() {
        // Needs an address from an earlier successful connect; without one it returns false and
        // touches no state.
        if (lastConnectedIp == null) {
            Log.e(TAG, "Cannot reconnect - no previous connection info");
            return false;
        }

        Log.i(TAG, "Reconnecting to " + lastConnectedIp + ":" + lastConnectedPort + "...");
        try {
            // Close existing connection first
            if (isSdkConnectionOpen) {
                // Any error from close is ignored so the reconnect can go on with a fresh open.
                try { jnfpdrv.ndrv_close(); } catch (Exception ignored) {}
                isSdkConnectionOpen = false;
            }

            // Initialize driver if needed
            initializeDriver();

            // Re-apply WiFi binding if it was active
            if (wifiBound) {
                Log.i(TAG, "Re-applying WiFi binding for reconnect...");
                bindToWifi();
            }

            // Open connection
            int result = jnfpdrv.ndrv_open_tcpip(lastConnectedIp, lastConnectedPort);

            // If failed, try binding to WiFi and retry
            if (result == 0 && !wifiBound) {
                Log.i(TAG, "SDK reconnect failed, trying with WiFi binding...");
                boolean bound = bindToWifi();
                if (bound) {
                    // initializeDriver is a no-op at this point unless isInitialized was cleared.
                    // The open is retried once, only after a successful binding.
                    initializeDriver();
                    result = jnfpdrv.ndrv_open_tcpip(lastConnectedIp, lastConnectedPort);
                }
            }

            if (result != 0) {
                // Success sets both flags, so later operations start by closing this link before
                // opening their own.
                isSdkConnectionOpen = true;
                isConnected = true;
                Log.i(TAG, "Reconnection successful" + (wifiBound ? " (WiFi bound)" : ""));
                return true;
            } else {
                isSdkConnectionOpen = false;
                isConnected = false;
                Log.e(TAG, "Reconnection failed");
                return false;
            }
        } catch (Exception e) {
            isSdkConnectionOpen = false;
            isConnected = false;
            Log.e(TAG, "Reconnection error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Print receipt.
     * Called from JS:
     * {
     *   items: [{ name, quantity, price (grosz), vat: "A"-"G" }],
     *   payments: [{ method: "cash"|"card"|"transfer", amount (grosz) }],
     *   cashier: "operator name",
     *   customerNip: "1234567890" (optional)
     * }
     */
    @PluginMethod
    public void printReceipt(PluginCall call) {
        if (!isConnected || lastConnectedIp == null) {
            call.reject("Printer not connected");
            return;
        }

        executor.execute(() -> {
            // Clears the trace so the diagLog returned by this call covers only this receipt.
            diagLog.clear();
            dlog("printReceipt START ip=" + lastConnectedIp + ":" + lastConnectedPort + " sdkOpen=" + isSdkConnectionOpen);
            try {
                JSArray items = call.getArray("items");
                JSArray payments = call.getArray("payments");
                String cashier = call.getString("cashier", "");
                String customerNip = call.getString("customerNip", "");

                // Missing or empty items reject before any link opens, so no printer state
                // changes.
                if (items == null || items.length() == 0) {
                    call.reject("No items provided");
                    return;
                }

                dlog("items=" + items.length() + " payments=" + (payments != null ? payments.length() : 0));

                // Close previous SDK connection if still open
                if (isSdkConnectionOpen) {
                    dlog("closing previous connection");
                    jnfpdrv.ndrv_close();
                    isSdkConnectionOpen = false;
                }

                // Re-apply WiFi binding if it was active
                if (wifiBound) {
                    dlog("re-applying WiFi binding");
                    bindToWifi();
                }

                // Open connection for this transaction
                dlog("ndrv_open_tcpip...");
                int openResult = jnfpdrv.ndrv_open_tcpip(lastConnectedIp, lastConnectedPort);
                dlog("ndrv_open_tcpip result=" + openResult);

                // The Wi-Fi retry runs only when no binding was active. If the open still fails,
                // the call resolves with success=false and the trace instead of rejecting.
                if (openResult == 0) {
                    // Try WiFi binding as fallback
                    if (!wifiBound) {
                        dlog("open failed, trying WiFi binding...");
                        if (bindToWifi()) {
                            openResult = jnfpdrv.ndrv_open_tcpip(lastConnectedIp, lastConnectedPort);
                            dlog("ndrv_open_tcpip after WiFi bind result=" + openResult);
                        }
                    }
                    if (openResult == 0) {
                        dlog("FAIL: open failed");
                        call.resolve(makeErrorResponseWithDiag("Nie można otworzyć połączenia z drukarką"));
                        return;
                    }
                }
                isSdkConnectionOpen = true;

                // DLE2 check: verify printer + check if transaction is in progress
                boolean transactionInProgress = false;
                // -1 marks that the DLE2 read failed. The ghost check after a failed RCP_END is
                // skipped in that case, and transactionInProgress stays false, so no pre-abort is
                // sent.
                int lastPrintoutBefore = -1;
                try {
                    jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_SEND_DLE2, null, 0, 0);
                    DLE2Status dle2Before = new DLE2Status();
                    jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_READ_DLE2, dle2Before, 0, 0);
                    // transactionMode: 1 = transaction in progress, 0 = idle
                    transactionInProgress = (dle2Before.getTransactionMode() == 1);
                    lastPrintoutBefore = dle2Before.getLastPrintoutNr();
                    dlog("DLE2 OK lastPrintout=" + lastPrintoutBefore + " txMode=" + dle2Before.getTransactionMode() + " lastErr=" + dle2Before.getLastError());
                } catch (Throwable e) {
                    dlog("DLE2 warning: " + e.getMessage());
                }

                // Only abort if a transaction is actually in progress
                if (transactionInProgress) {
                    // Aborts a transaction left open on the printer before starting a new receipt,
                    // then waits 500 ms. A failing abort is only logged and the receipt goes on.
                    try {
                        AbortTransaction abortPre = new AbortTransaction();
                        int abortPreResult = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_ABORT, abortPre, jnfpdrv.NDRV_LEN_IGNORE, 0);
                        dlog("ABORT_PREV result=" + abortPreResult + " (transaction was in progress)");
                        Thread.sleep(500);
                    } catch (Exception e) {
                        dlog("ABORT_PREV skip: " + e.getMessage());
                    }
                } else {
                    dlog("ABORT_PREV skipped (no transaction in progress)");
                }

                // Use UTF-8
                jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_UTF_8, null, jnfpdrv.NDRV_LEN_IGNORE, 0);
                dlog("UTF8 set");

                // Start receipt
                StartReceipt startReceipt = new StartReceipt();
                // The receipt header has zero lines. A non-empty customerNip sets the buyer id and
                // symbolPL 1; otherwise both keep their defaults.
                startReceipt.setNumberOfLines(0);
                if (customerNip != null && !customerNip.isEmpty()) {
                    startReceipt.setId(customerNip);
                    startReceipt.setSymbolPL(1);
                    dlog("NIP=" + customerNip);
                }
                dlog("RCP_START flags=0...");
                int startResult = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_RCP_START, startReceipt, jnfpdrv.NDRV_LEN_IGNORE, 0);
                dlog("RCP_START result=" + startResult);

                // Only NDRV_ERROR counts as failure for these packet calls. handlePrinterError
                // aborts, closes the link and resolves with success=false.
                if (startResult == jnfpdrv.NDRV_ERROR) {
                    dlog("FAIL: RCP_START error");
                    handlePrinterError(call, "Failed to start receipt");
                    return;
                }

                // Print items
                long total = 0;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    Item receiptItem = new Item();
                    // Item line numbers start at 1 and follow the order of the items array.
                    receiptItem.setNumberOfLine(i + 1);
                    receiptItem.setName(item.getString("name"));

                    // Quantity is passed as string (e.g., "1", "1.5")
                    String qttyStr = item.getString("quantity");
                    // The quantity string goes to the printer as given. It is also parsed below as
                    // a double for the gross amount, so both must stay in step.
                    receiptItem.setQtty(qttyStr);

                    // VAT rate (PTU) is required and must be A-G
                    if (item.has("vat") && !item.isNull("vat")) {
                        String vat = item.getString("vat");
                        if (!vat.matches("[A-G]")) {
                            cancelCurrentTransaction();
                            jnfpdrv.ndrv_close();
                            isSdkConnectionOpen = false;
                            call.reject("Pozycja '" + item.getString("name") + "' (nr " + (i + 1) + ") ma nieprawidłową stawkę PTU: '" + vat + "'. Dozwolone: A-G.");
                            return;
                        }
                        receiptItem.setPtu(vat);
                    } else {
                        cancelCurrentTransaction();
                        jnfpdrv.ndrv_close();
                        isSdkConnectionOpen = false;
                        call.reject("Pozycja '" + item.getString("name") + "' (nr " + (i + 1) + ") nie ma stawki VAT (PTU). Sprawdź konfigurację produktu.");
                        return;
                    }

                    receiptItem.setUnit(item.optString("unit", "szt."));
                    long price = item.getLong("price");
                    // Gross amount is price times quantity, rounded to the nearest grosz. Price
                    // 250 with quantity "1.5" gives 375; price 100 with "0.333" gives 33.3,
                    // rounded to 33. A quantity that is not a number throws NumberFormatException,
                    // which the generic catch turns into an abort and an error response.
                    long brutto = Math.round(price * Double.parseDouble(item.getString("quantity")));
                    receiptItem.setPrice(price);
                    receiptItem.setBrutto(brutto);

                    total += brutto;

                    // Set discount if present (default discount type 3)
                    if (item.has("discount") && !item.isNull("discount")) {
                        long discountValue = item.getLong("discount");
                        if (discountValue > 0) {
                            receiptItem.setDiscount(item.getLong("discount"));
                            receiptItem.setDiscountType(item.optInt("discountType", 3));
                            // Subtract discount from total
                            total -= item.getLong("discount");
                        }
                    }

                    long discountLog = item.has("discount") && !item.isNull("discount") ? item.getLong("discount") : 0;
                    // The packet for each item is sent before the next item is read. A failure
                    // stops the loop and handlePrinterError aborts the partial receipt.
                    int itemResult = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_RCP_ITEM, receiptItem, jnfpdrv.NDRV_LEN_IGNORE, 0);
                    dlog("RCP_ITEM[" + i + "] " + item.getString("name") + " ptu=" + item.getString("vat") + " price=" + price + " brutto=" + brutto + " discount=" + discountLog + " result=" + itemResult);
                    if (itemResult == jnfpdrv.NDRV_ERROR) {
                        dlog("FAIL: RCP_ITEM[" + i + "]");
                        handlePrinterError(call, "Failed to add item: " + item.getString("name"));
                        return;
                    }
                }

                // Separate cash from non-cash payments
                // Cash is passed to EndReceipt; non-cash payments use RCP_PAYMENT with action=1
                long cashAmount = 0;
                // totalPayments is only written to the log; neither the payments sum nor
                // cashAmount is checked against total here.
                long totalPayments = 0;
                if (payments != null && payments.length() > 0) {
                    for (int i = 0; i < payments.length(); i++) {
                        JSONObject payment = payments.getJSONObject(i);
                        String method = payment.getString("method");
                        long amount = payment.getLong("amount");
                        totalPayments += amount;

                        // Cash amounts are only added up and handed to RCP_END. Every other method
                        // becomes its own RCP_PAYMENT packet, sent before the receipt ends. For
                        // example, cash 500 and card 1000 send one card packet of 1000 and pass
                        // cashAmount 500.
                        if ("cash".equals(method)) {
                            // Cash is passed as the paid value in EndReceipt
                            cashAmount += amount;
                        } else {
                            // Non-cash: register payment with its method (action=1)
                            Payment receiptPayment = new Payment();
                            receiptPayment.setAction(1);
                            receiptPayment.setValue(amount);

                            // Map method to payment type ID
                            int paymentMethodId;
                            String paymentName;
                            // card maps to type 1 and voucher to 3, both without a name. transfer
                            // and przelew map to 4 named "Przelew". Any other method string maps
                            // to 4 named "Inna".
                            switch (method) {
                                case "card":
                                    paymentMethodId = 1;
                                    paymentName = null; // no custom name
                                    break;
                                case "voucher":
                                    paymentMethodId = 3;
                                    paymentName = null; // no custom name
                                    break;
                                case "transfer":
                                case "przelew":
                                    paymentMethodId = 4;
                                    paymentName = "Przelew";
                                    break;
                                default:
                                    paymentMethodId = 4;
                                    paymentName = "Inna";
                                    break;
                            }
                            receiptPayment.setPaymentMethod(paymentMethodId);
                            if (paymentName != null) {
                                receiptPayment.setName(paymentName);
                            }

                            int payResult = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_RCP_PAYMENT, receiptPayment, jnfpdrv.NDRV_LEN_IGNORE, 0);
                            dlog("RCP_PAYMENT method=" + method + " type=" + paymentMethodId + " amount=" + amount + " result=" + payResult);
                            if (payResult == jnfpdrv.NDRV_ERROR) {
                                dlog("FAIL: RCP_PAYMENT " + method);
                                handlePrinterError(call, "Failed to add payment: " + method);
                                return;
                            }
                        }
                    }
                }

                // End receipt with action=1, the receipt total and the cash amount (0 when no cash)
                EndReceipt endReceipt = new EndReceipt();
                endReceipt.setAction(1);
                // total is the sum of gross amounts less discounts, as built in the item loop.
                // setValue carries only the cash part.
                endReceipt.setTotal(total);
                endReceipt.setValue(cashAmount);
                if (cashier != null && !cashier.isEmpty()) {
                    endReceipt.setCashierName(cashier);
                }

                dlog("RCP_END total=" + total + " cashForEnd=" + cashAmount + " totalPayment=" + totalPayments + " cashAmount=" + cashAmount);
                int result = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_RCP_END, endReceipt, jnfpdrv.NDRV_LEN_IGNORE, 0);
                dlog("RCP_END result=" + result);
                // Extra delay after RCP_END to flush printer buffer before closing TCP
                if (result != jnfpdrv.NDRV_ERROR) {
                    dlog("RCP_END OK, waiting 2s for printer buffer to flush...");
                    // After a successful RCP_END the task waits 2 seconds before the footer or
                    // DLE2 read. An interrupt, for example from shutdownNow in handleOnDestroy,
                    // cuts the wait short and restores the flag.
                    try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                }
                if (result == jnfpdrv.NDRV_ERROR) {
                    // Log driver error details before waiting for the printer
                    try {
                        // Reads and logs the driver's last error before polling. Failures here
                        // only produce a trace line.
                        LastError endError = new LastError();
                        jnfpdrv.ndrv_get_last_error(endError);
                        String endDesc = "";
                        try { endDesc = endError.getErrorDescriptionDevice(); } catch (Exception ignored) {}
                        dlog("END_ERR devCode=" + endError.getErrorCodeFromDevice() + " desc=" + endDesc + " drvCode=" + endError.getErrorCodeFromDriver());
                        if (endError.getDle() != null) {
                            dlog("END_DLE online=" + endError.getDle().getIsOnline() + " paperOut=" + endError.getDle().getIsPaperOut() + " printerErr=" + endError.getDle().getIsPrinterErr());
                        }
                    } catch (Exception errEx) {
                        dlog("END_ERR get_last_error failed: " + errEx.getMessage());
                    }
                    // RCP_END failed — the printer may still finish, so wait for completion
                    dlog("RCP_END failed, trying waitForCompletion...");
                    // The receipt counts as printed only if the completion poll reports success.
                    // On failure the poll has already sent an abort, unless it was interrupted.
                    if (!waitForCompletion()) {
                        dlog("FAIL: waitForCompletion failed after RCP_END");
                        // Check if receipt actually printed (ghost)
                        if (lastPrintoutBefore >= 0) {
                            // The link is reopened only to read the printout counter and log
                            // whether it moved past lastPrintoutBefore. The result is still
                            // reported as a failure whatever the counter shows.
                            try {
                                try { jnfpdrv.ndrv_close(); } catch (Exception ignored) {}
                                isSdkConnectionOpen = false;
                                int reopen = jnfpdrv.ndrv_open_tcpip(lastConnectedIp, lastConnectedPort);
                                if (reopen != 0) {
                                    isSdkConnectionOpen = true;
                                    jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_SEND_DLE2, null, 0, 0);
                                    DLE2Status dlePost = new DLE2Status();
                                    jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_READ_DLE2, dlePost, 0, 0);
                                    int lastAfter = dlePost.getLastPrintoutNr();
                                    dlog("GHOST_CHECK before=" + lastPrintoutBefore + " after=" + lastAfter + " (counter changed=" + (lastAfter > lastPrintoutBefore) + ", NOT marking as success)");
                                    jnfpdrv.ndrv_close();
                                    isSdkConnectionOpen = false;
                                }
                            } catch (Throwable e) {
                                dlog("GHOST_CHECK failed: " + e.getMessage());
                            }
                        }
                        handlePrinterError(call, "Failed to end receipt");
                        return;
                    }
                    dlog("waitForCompletion OK after RCP_END initial fail");
                }

                // Footer lines printed as a non-fiscal printout after the receipt ends
                JSArray footerLines = call.getArray("footerLines");
                if (footerLines != null && footerLines.length() > 0) {
                    try {
                        dlog("FOOTER footerLines=" + footerLines.length());
                        NonFiscalPrintout footerOpen = new NonFiscalPrintout();
                        footerOpen.setPrintOutNumber(200);
                        int footerResult = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_NONFISCAL_PRINTOUT_OPEN, footerOpen, jnfpdrv.NDRV_LEN_IGNORE, 0);
                        dlog("FOOTER OPEN result=" + footerResult);
                        if (footerResult != jnfpdrv.NDRV_ERROR) {
                            for (int fi = 0; fi < footerLines.length(); fi++) {
                                String footerLine = footerLines.getString(fi);
                                NonFiscalPrintout footerLinePkt = new NonFiscalPrintout();
                                footerLinePkt.setPrintOutNumber(200);
                                footerLinePkt.setLineNumber(0);
                                footerLinePkt.setLine1(footerLine);
                                jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_NONFISCAL_PRINTOUT_LINE, footerLinePkt, jnfpdrv.NDRV_LEN_IGNORE, 0);
                                dlog("FOOTER LINE[" + fi + "] " + footerLine);
                            }
                            NonFiscalPrintout footerClose = new NonFiscalPrintout();
                            footerClose.setPrintOutNumber(200);
                            jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_NONFISCAL_PRINTOUT_CLOSE, footerClose, jnfpdrv.NDRV_LEN_IGNORE, 0);
                            dlog("FOOTER CLOSE OK");
                        }
                    } catch (Exception footerErr) {
                        dlog("FOOTER error (non-critical): " + footerErr.getMessage());
                        // Footer failure is non-critical - don't reject the whole receipt
                    }
                }

                // Get actual receipt number via DLE2 before closing
                int receiptNumber;
                try {
                    jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_SEND_DLE2, null, 0, 0);
                    DLE2Status dle2 = new DLE2Status();
                    jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_READ_DLE2, dle2, 0, 0);
                    // The receipt number is the printer's last printout counter, read after the
                    // footer.
                    receiptNumber = dle2.getLastPrintoutNr();
                    dlog("DLE2 receiptNr=" + receiptNumber);
                } catch (Throwable e) {
                    // If the DLE2 read fails, the number falls back to epoch seconds cast to int.
                    // The fiscalNumber below is still "F" followed by that value.
                    receiptNumber = (int) (System.currentTimeMillis() / 1000);
                    dlog("DLE2 fail: " + e.getMessage());
                }

                // Close SDK connection after successful print
                jnfpdrv.ndrv_close();
                isSdkConnectionOpen = false;

                dlog("SUCCESS receiptNr=" + receiptNumber);
                JSObject printResult = new JSObject();
                printResult.put("success", true);
                printResult.put("receiptNumber", receiptNumber);
                printResult.put("fiscalNumber", "F" + receiptNumber);
                printResult.put("diagLog", String.join("\n", diagLog));

                call.resolve(printResult);
            } catch (org.json.JSONException e) {
                // JSON format errors abort an open receipt and close the link, as the generic
                // branch below does; both resolve with success=false rather than rejecting.
                dlog("EXCEPTION JSON: " + e.getMessage());
                if (isSdkConnectionOpen) {
                    cancelCurrentTransaction();
                    try { jnfpdrv.ndrv_close(); } catch (Exception ignored) {}
                    isSdkConnectionOpen = false;
                }
                call.resolve(makeErrorResponseWithDiag("Invalid data format: " + e.getMessage()));
            } catch (Exception e) {
                dlog("EXCEPTION: " + e.getMessage());
                // The abort is sent even when no link is open; cancelCurrentTransaction catches
                // its own exceptions. The error goes back as a resolved object with success=false
                // and the trace, not as a rejection.
                cancelCurrentTransaction();
                if (isSdkConnectionOpen) {
                    try { jnfpdrv.ndrv_close(); } catch (Exception ignored) {}
                    isSdkConnectionOpen = false;
                }
                call.resolve(makeErrorResponseWithDiag("Print error: " + e.getMessage()));
            }
        });
    }

    /**
     * Print invoice
     * Called from JS:
     * {
     *   items: [...], payments: [...], cashier: "...",
     *   buyerName: "...", buyerNip: "...", buyerAddress: ["line1", "line2", "line3"],
     *   paymentDeadline: "...", paymentMethodDescription: "przelew"
     * }
     */
    @PluginMethod
    public void printInvoice(PluginCall call) {
        // Follows the receipt flow, but with no Wi-Fi retry, no abort of a transaction left open,
        // no discounts and no separate payments. Its dlog entries go into diagLog, but its results
        // do not include the trace.
        if (!isConnected || lastConnectedIp == null) {
            call.reject("Printer not connected");
            return;
        }

        executor.execute(() -> {
            try {
                JSArray items = call.getArray("items");
                JSArray payments = call.getArray("payments");
                String buyerName = call.getString("buyerName", "");
                String buyerNip = call.getString("buyerNip", "");
                JSArray buyerAddress = call.getArray("buyerAddress");
                String cashier = call.getString("cashier", "");
                String paymentDeadline = call.getString("paymentDeadline", "");
                String paymentMethodDesc = call.getString("paymentMethodDescription", "gotówka");

                // Close previous SDK connection if still open
                if (isSdkConnectionOpen) {
                    // A link left open is closed first so the invoice starts on a fresh one.
                    jnfpdrv.ndrv_close();
                    isSdkConnectionOpen = false;
                }

                // Open connection for this transaction
                Log.i(TAG, "printInvoice: opening to " + lastConnectedIp + ":" + lastConnectedPort);
                int openResult = jnfpdrv.ndrv_open_tcpip(lastConnectedIp, lastConnectedPort);
                // An open failure resolves with success=false instead of rejecting, as
                // printReceipt does.
                if (openResult == 0) {
                    call.resolve(makeErrorResponse("Nie można otworzyć połączenia z drukarką"));
                    return;
                }
                isSdkConnectionOpen = true;

                // Verify printer is alive via DLE2
                try {
                    // The DLE2 result is only logged. Unlike printReceipt, a transaction found in
                    // progress is not aborted before the invoice starts.
                    jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_SEND_DLE2, null, 0, 0);
                    DLE2Status dle2 = new DLE2Status();
                    jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_READ_DLE2, dle2, 0, 0);
                    Log.i(TAG, "printInvoice DLE2 check OK, lastPrintout=" + dle2.getLastPrintoutNr());
                } catch (Throwable e) {
                    Log.w(TAG, "printInvoice DLE2 check: " + e.getMessage());
                }

                // Use UTF-8
                jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_UTF_8, null, jnfpdrv.NDRV_LEN_IGNORE, 0);

                // Start invoice with customer data
                StartInvoice startInvoice = new StartInvoice();
                if (buyerAddress != null && buyerAddress.length() > 0) {
                    // The receiver-data line count equals the length of buyerAddress, and the
                    // first three entries are copied below. The NIP and payment method text are
                    // set even when empty.
                    startInvoice.setNumberOfLinesReceiverData(buyerAddress.length());
                } else {
                    startInvoice.setNumberOfLinesReceiverData(0);
                }
                startInvoice.setNIP(buyerNip);
                startInvoice.setPaymentMethod(paymentMethodDesc);

                // Set address lines (setLine1, setLine2, setLine3 for specific lines)
                if (buyerAddress != null && buyerAddress.length() > 0) {
                    if (buyerAddress.length() > 0) startInvoice.setLine1(buyerAddress.getString(0));
                    if (buyerAddress.length() > 1) startInvoice.setLine2(buyerAddress.getString(1));
                    if (buyerAddress.length() > 2) startInvoice.setLine3(buyerAddress.getString(2));
                }

                // Set buyer name
                startInvoice.setBuyerName(buyerName);

                // Set payment deadline date
                if (paymentDeadline != null && !paymentDeadline.isEmpty()) {
                    startInvoice.setPaymentDate(paymentDeadline);
                }

                // Start invoice in ONLINE mode
                int startResult = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_INV_ONLINE_START, startInvoice, jnfpdrv.NDRV_LEN_IGNORE, jnfpdrv.NFLAGS_CASH_CONTROL);
                if (startResult == jnfpdrv.NDRV_ERROR) {
                    handlePrinterError(call, "Failed to start invoice");
                    return;
                }

                // Print items (similar to receipt)
                long total = 0;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    Item invoiceItem = new Item();
                    invoiceItem.setNumberOfLine(i + 1);
                    invoiceItem.setName(item.getString("name"));

                    // Quantity is passed as string
                    String qttyStr = item.getString("quantity");
                    invoiceItem.setQtty(qttyStr);

                    // VAT rate (PTU) is required and must be A-G
                    if (item.has("vat") && !item.isNull("vat")) {
                        String vat = item.getString("vat");
                        if (!vat.matches("[A-G]")) {
                            cancelCurrentTransaction();
                            jnfpdrv.ndrv_close();
                            isSdkConnectionOpen = false;
                            call.reject("Faktura - pozycja '" + item.getString("name") + "' (nr " + (i + 1) + ") ma nieprawidłową stawkę PTU: '" + vat + "'. Dozwolone: A-G.");
                            return;
                        }
                        invoiceItem.setPtu(vat);
                    } else {
                        cancelCurrentTransaction();
                        jnfpdrv.ndrv_close();
                        isSdkConnectionOpen = false;
                        call.reject("Faktura - pozycja '" + item.getString("name") + "' (nr " + (i + 1) + ") nie ma stawki VAT (PTU). Sprawdź konfigurację produktu.");
                        return;
                    }

                    invoiceItem.setUnit(item.optString("unit", "szt."));
                    long price = item.getLong("price");
                    // Gross amount is computed the same way as in printReceipt: price 250 with
                    // quantity "2" gives 500. No discount is read for invoice items.
                    long brutto = Math.round(price * Double.parseDouble(item.getString("quantity")));
                    invoiceItem.setPrice(price);
                    invoiceItem.setBrutto(brutto);

                    total += brutto;

                    int itemResult = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_INV_ITEM, invoiceItem, jnfpdrv.NDRV_LEN_IGNORE, 0);
                    if (itemResult == jnfpdrv.NDRV_ERROR) {
                        handlePrinterError(call, "Failed to add invoice item");
                        return;
                    }
                }

                // End invoice
                EndInvoice endInvoice = new EndInvoice();
                endInvoice.setAction(1);
                endInvoice.setTotal(total);
                // The paid amount always equals the invoice total, so no change or split payment
                // is sent.
                endInvoice.setPayment(total);  // Pay exact amount
                int result = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_INV_END, endInvoice, jnfpdrv.NDRV_LEN_IGNORE, 0);
                // Extra delay after INV_END to flush printer buffer before closing TCP
                if (result != jnfpdrv.NDRV_ERROR) {
                    dlog("INV_END OK, waiting 2s for printer buffer to flush...");
                    try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                }
                // If INV_END fails, the invoice is still treated as printed when the completion
                // poll succeeds. Otherwise handlePrinterError aborts and resolves with
                // success=false.
                if (result == jnfpdrv.NDRV_ERROR) {
                    // Check if printer finished despite error
                    if (!waitForCompletion()) {
                        handlePrinterError(call, "Failed to end invoice");
                        return;
                    }
                    Log.i(TAG, "INV_END initially failed but waitForCompletion succeeded");
                }

                // Get actual invoice number via DLE2
                int invoiceNumber;
                try {
                    jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_SEND_DLE2, null, 0, 0);
                    DLE2Status dle2 = new DLE2Status();
                    jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_READ_DLE2, dle2, 0, 0);
                    invoiceNumber = dle2.getLastPrintoutNr();
                } catch (Throwable e) {
                    Log.w(TAG, "Could not get invoice number via DLE2: " + e.getMessage());
                    // Same epoch-seconds fallback as for receipts. The fiscalNumber prefix is
                    // "FV".
                    invoiceNumber = (int) (System.currentTimeMillis() / 1000);
                }

                JSObject printResult = new JSObject();
                printResult.put("success", true);
                printResult.put("receiptNumber", invoiceNumber);
                printResult.put("fiscalNumber", "FV" + invoiceNumber);

                jnfpdrv.ndrv_close();
                isSdkConnectionOpen = false;

                Log.i(TAG, "Invoice printed successfully: " + invoiceNumber);
                call.resolve(printResult);
            } catch (Exception e) {
                Log.e(TAG, "Invoice print error: " + e.getMessage());
                // JSON errors also land here. Unlike printReceipt, this path rejects the call
                // after aborting and closing the link.
                cancelCurrentTransaction();
                if (isSdkConnectionOpen) {
                    try { jnfpdrv.ndrv_close(); } catch (Exception ignored) {}
                    isSdkConnectionOpen = false;
                }
                call.reject("Invoice print error: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void cancelTransaction(PluginCall call) {
        // Runs on the executor, so it never overlaps another operation. The abort goes over
        // whatever link the driver holds; none is opened here, and the call always resolves.
        executor.execute(() -> {
            cancelCurrentTransaction();
            call.resolve();
        });
    }

    /**
     * Build an error result that is resolved to JS instead of rejecting the call.
     */
    private JSObject makeErrorResponse(String message) {
        JSObject r = new JSObject();
        r.put("success", false);
        r.put("error", message);
        // errorCode -1 marks errors raised by the plugin; handlePrinterError reports the device's
        // own code instead.
        r.put("errorCode", -1);
        return r;
    }

    private JSObject makeErrorResponseWithDiag(String message) {
        // Adds the current trace to the base error object, so JS gets the steps that led to the
        // failure.
        JSObject r = makeErrorResponse(message);
        r.put("diagLog", String.join("\n", diagLog));
        return r;
    }

    private void cancelCurrentTransaction() {
        try {
            AbortTransaction abort = new AbortTransaction();
            // The result of the abort is ignored, and exceptions are only logged, so callers can
            // use this on any error path without extra handling.
            jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_ABORT, abort, jnfpdrv.NDRV_LEN_IGNORE, 0);
            Log.i(TAG, "Transaction cancelled");
        } catch (Exception e) {
            Log.e(TAG, "Cancel transaction error: " + e.getMessage());
        }
    }

    /**
     * Poll printer until transaction is finalized.
     * Sends NDRV_COMPLETE_CHECK until result==0, at most 15 checks one second apart.
     * On device error or timeout, cancels the transaction.
     */
    private boolean waitForCompletion() {
        // Assumes an open link. Uses no return code from RCP_END or INV_END; it only polls for
        // completion on the link that sent them.
        dlog("waitForCompletion START");
        final int MAX_CHECKS = 15;
        final int CHECK_INTERVAL_MS = 1000;

        // Up to 15 checks, with a 1 second sleep after each check that is not complete, including
        // the last one. The wait before giving up is about 15 seconds plus the driver call times.
        for (int i = 0; i < MAX_CHECKS; i++) {
            int result;
            try {
                result = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_COMPLETE_CHECK, null, 0, 0);
            } catch (Exception e) {
                dlog("COMPLETE_CHECK exception: " + e.getMessage());
                cancelCurrentTransaction();
                return false;
            }

            dlog("COMPLETE_CHECK[" + i + "] result=" + result);

            // A result of 0 is the only success. Any other value leads to the last-error read
            // below.
            if (result == 0) {
                dlog("waitForCompletion OK after " + i + " checks");
                return true;
            }

            // Paper out, offline and mechanism errors are only logged, and polling goes on so the
            // operator can fix them. A non-zero device error code ends the poll at once with an
            // abort.
            try {
                LastError lastError = new LastError();
                jnfpdrv.ndrv_get_last_error(lastError);
                if (lastError.getDle() != null) {
                    if (lastError.getDle().getIsPaperOut() == 1) {
                        dlog("COMPLETE_CHECK: Paper out, waiting...");
                    } else if (lastError.getDle().getIsOnline() == 0) {
                        dlog("COMPLETE_CHECK: Printer offline, waiting...");
                    } else if (lastError.getDle().getIsPrinterErr() == 1) {
                        dlog("COMPLETE_CHECK: Printer mechanism error, waiting...");
                    }
                }
                if (lastError.getErrorCodeFromDevice() != 0) {
                    String descDevice = "";
                    try { descDevice = lastError.getErrorDescriptionDevice(); } catch (Exception ignored) {}
                    dlog("COMPLETE_CHECK: Device error " + lastError.getErrorCodeFromDevice() + ": " + descDevice);
                    cancelCurrentTransaction();
                    return false;
                }
            } catch (Exception e) {
                dlog("COMPLETE_CHECK lastError fail: " + e.getMessage());
            }

            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                dlog("waitForCompletion interrupted");
                return false;
            }
        }

        dlog("waitForCompletion TIMEOUT after " + MAX_CHECKS + " attempts");
        // On timeout an abort is sent before returning false. Callers then report failure through
        // handlePrinterError, which sends a second abort.
        cancelCurrentTransaction();
        return false;
    }

    /**
     * Print daily report
     */
    @PluginMethod
    public void printDailyReport(PluginCall call) {
        if (!isConnected || lastConnectedIp == null) {
            call.reject("Printer not connected");
            return;
        }

        executor.execute(() -> {
            try {
                // Uses a fresh link to the stored address; an open failure resolves with
                // success=false.
                if (isSdkConnectionOpen) {
                    jnfpdrv.ndrv_close();
                    isSdkConnectionOpen = false;
                }
                if (jnfpdrv.ndrv_open_tcpip(lastConnectedIp, lastConnectedPort) == 0) {
                    call.resolve(makeErrorResponse("Nie można otworzyć połączenia z drukarką"));
                    return;
                }
                isSdkConnectionOpen = true;
                DailyReport dailyReport = new DailyReport();
                // The report date is today on the device clock. Day and month are written without
                // leading zeros and the month is moved from 0-based to 1-based, so day 5 of
                // Calendar month 2 gives day "5" and month "3". The year becomes two digits by
                // subtracting 2000.
                java.util.Calendar cal = java.util.Calendar.getInstance();
                dailyReport.setDay(String.valueOf(cal.get(java.util.Calendar.DAY_OF_MONTH)));
                dailyReport.setMonth(String.valueOf(cal.get(java.util.Calendar.MONTH) + 1));
                dailyReport.setYear(String.valueOf(cal.get(java.util.Calendar.YEAR) - 2000));

                int result = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_RUN_DAILY_REPORT, dailyReport, jnfpdrv.NDRV_LEN_IGNORE, 0);
                // A driver error goes to handlePrinterError, which resolves with success=false.
                // Success resolves with no data and exceptions reject.
                if (result == jnfpdrv.NDRV_ERROR) {
                    handlePrinterError(call, "Failed to print daily report");
                    return;
                }

                jnfpdrv.ndrv_close();
                isSdkConnectionOpen = false;
                Log.i(TAG, "Daily report printed");
                call.resolve();
            } catch (Exception e) {
                Log.e(TAG, "Daily report error: " + e.getMessage());
                if (isSdkConnectionOpen) {
                    try { jnfpdrv.ndrv_close(); } catch (Exception ignored) {}
                    isSdkConnectionOpen = false;
                }
                call.reject("Daily report error: " + e.getMessage());
            }
        });
    }

    /**
     * Print periodic report for a whole month
     * Params: { year: 2026, month: 1, type: 0 }
     */
    @PluginMethod
    public void printPeriodicReport(PluginCall call) {
        if (!isConnected || lastConnectedIp == null) {
            call.reject("Printer not connected");
            return;
        }

        executor.execute(() -> {
            try {
                if (isSdkConnectionOpen) {
                    jnfpdrv.ndrv_close();
                    isSdkConnectionOpen = false;
                }
                if (jnfpdrv.ndrv_open_tcpip(lastConnectedIp, lastConnectedPort) == 0) {
                    call.resolve(makeErrorResponse("Nie można otworzyć połączenia z drukarką"));
                    return;
                }
                isSdkConnectionOpen = true;
                // year, month and type default to fixed values when JS leaves them out. month is
                // 1-based.
                int year = call.getInt("year", 2026);
                int month = call.getInt("month", 1);
                int type = call.getInt("type", 0);

                PeriodicReport report = new PeriodicReport();
                // The printer takes two-digit years, so 2000 is subtracted for both begin and end
                // dates. A year below 2000 gives a negative string.
                int shortYear = year - 2000;

                // Begin date: first day of the month
                report.setBeginYear(String.valueOf(shortYear));
                report.setBeginMonth(String.valueOf(month));
                report.setBeginDay("1");

                // End date: last day of the month
                java.util.Calendar cal = java.util.Calendar.getInstance();
                // Calendar months are 0-based, so month 4 becomes index 3. getActualMaximum then
                // gives the last day of that month, for example 30 for month 4, and 28 or 29 for
                // month 2 depending on leap years.
                cal.set(year, month - 1, 1);
                int lastDay = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);

                report.setEndYear(String.valueOf(shortYear));
                report.setEndMonth(String.valueOf(month));
                report.setEndDay(String.valueOf(lastDay));

                // Report type as passed from JS
                report.setType(type);

                int result = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_PERIODIC_REPORT_BY_DATE, report, jnfpdrv.NDRV_LEN_IGNORE, 0);
                if (result == jnfpdrv.NDRV_ERROR) {
                    handlePrinterError(call, "Failed to print periodic report");
                    return;
                }

                jnfpdrv.ndrv_close();
                isSdkConnectionOpen = false;

                Log.i(TAG, "Periodic report printed for " + month + "/" + year + " type=" + type);
                call.resolve();
            } catch (Exception e) {
                Log.e(TAG, "Periodic report error: " + e.getMessage());
                if (isSdkConnectionOpen) {
                    try { jnfpdrv.ndrv_close(); } catch (Exception ignored) {}
                    isSdkConnectionOpen = false;
                }
                call.reject("Periodic report error: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void openDrawer(PluginCall call) {
        if (!isConnected || lastConnectedIp == null) {
            call.reject("Printer not connected");
            return;
        }

        // Non-critical operation - never reject, just ignore errors
        executor.execute(() -> {
            // Waits 500 ms before opening its link; after that no error path rejects the call.
            try {
                // Short delay before opening the connection
                Thread.sleep(500);

                if (isSdkConnectionOpen) {
                    jnfpdrv.ndrv_close();
                    isSdkConnectionOpen = false;
                }

                int openResult = jnfpdrv.ndrv_open_tcpip(lastConnectedIp, lastConnectedPort);
                if (openResult == 0) {
                    Log.w(TAG, "Could not open connection for drawer - ignoring");
                    call.resolve();
                    return;
                }
                isSdkConnectionOpen = true;

                // Try to open drawer - if it fails, just ignore
                int result = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_OPEN_DRAVER, null, 0, 0);
                if (result == jnfpdrv.NDRV_ERROR) {
                    Log.w(TAG, "Drawer command failed - ignoring");
                } else {
                    Log.i(TAG, "Drawer opened via SDK");
                }

                jnfpdrv.ndrv_close();
                isSdkConnectionOpen = false;
                call.resolve();
            } catch (Exception e) {
                Log.w(TAG, "Open drawer error (ignoring): " + e.getMessage());
                if (isSdkConnectionOpen) {
                    try { jnfpdrv.ndrv_close(); } catch (Exception ignored) {}
                    isSdkConnectionOpen = false;
                }
                // Never reject - drawer is non-critical
                call.resolve();
            }
        });
    }

    /**
     * Print non-fiscal printout
     * Parameters: transactionId (string), lines (array of {text, fontSize})
     */
    @PluginMethod
    public void printNonFiscal(PluginCall call) {
        if (!isConnected || lastConnectedIp == null) {
            call.reject("Printer not connected");
            return;
        }

        executor.execute(() -> {
            try {
                // lines must be present. If it is missing, lines.length() throws
                // NullPointerException and the catch aborts the open printout and rejects.
                JSArray lines = call.getArray("lines");
                String transactionId = call.getString("transactionId", "");

                // Open fresh SDK connection
                if (isSdkConnectionOpen) {
                    jnfpdrv.ndrv_close();
                    isSdkConnectionOpen = false;
                }
                if (jnfpdrv.ndrv_open_tcpip(lastConnectedIp, lastConnectedPort) == 0) {
                    call.reject("Nie można otworzyć połączenia z drukarką");
                    return;
                }
                isSdkConnectionOpen = true;

                // Use UTF-8 for Polish characters
                jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_UTF_8, null, jnfpdrv.NDRV_LEN_IGNORE, 0);

                // Open non-fiscal printout
                NonFiscalPrintout printout = new NonFiscalPrintout();
                // Uses printout number 200, the same as the receipt footer. The transaction id is
                // set only when non-empty.
                printout.setPrintOutNumber(200);
                if (!transactionId.isEmpty()) {
                    printout.setIdTransaction(transactionId);
                }
                // Driver failures here reject with the driver's error text, unlike printReceipt,
                // which resolves with success=false.
                int openResult = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_NONFISCAL_PRINTOUT_OPEN, printout, jnfpdrv.NDRV_LEN_IGNORE, 0);
                if (openResult == jnfpdrv.NDRV_ERROR) {
                    String error = getLastErrorMessage("Failed to open non-fiscal printout");
                    Log.e(TAG, error);
                    jnfpdrv.ndrv_close();
                    isSdkConnectionOpen = false;
                    call.reject(error);
                    return;
                }

                // Print lines
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject lineObj = lines.getJSONObject(i);
                    NonFiscalPrintout line = new NonFiscalPrintout();
                    line.setPrintOutNumber(200);
                    // The fontSize value goes into the line-number field. A missing fontSize sends
                    // 0, the same value the receipt footer uses.
                    line.setLineNumber(lineObj.optInt("fontSize", 0));
                    line.setLine1(lineObj.getString("text"));

                    int lineResult = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_NONFISCAL_PRINTOUT_LINE, line, jnfpdrv.NDRV_LEN_IGNORE, 0);
                    if (lineResult == jnfpdrv.NDRV_ERROR) {
                        String error = getLastErrorMessage("Failed to print line " + (i + 1));
                        Log.e(TAG, error);
                        cancelCurrentTransaction();
                        jnfpdrv.ndrv_close();
                        isSdkConnectionOpen = false;
                        call.reject(error);
                        return;
                    }
                }

                // Close non-fiscal printout
                NonFiscalPrintout closePrintout = new NonFiscalPrintout();
                closePrintout.setPrintOutNumber(200);
                // The printout is closed with the same number 200. On failure the printout is
                // aborted, the link closed and the call rejected.
                int closeResult = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_NONFISCAL_PRINTOUT_CLOSE, closePrintout, jnfpdrv.NDRV_LEN_IGNORE, 0);
                if (closeResult == jnfpdrv.NDRV_ERROR) {
                    String error = getLastErrorMessage("Failed to close non-fiscal printout");
                    Log.e(TAG, error);
                    cancelCurrentTransaction();
                    jnfpdrv.ndrv_close();
                    isSdkConnectionOpen = false;
                    call.reject(error);
                    return;
                }

                jnfpdrv.ndrv_close();
                isSdkConnectionOpen = false;

                Log.i(TAG, "Non-fiscal printout completed");
                call.resolve();
            } catch (Exception e) {
                Log.e(TAG, "Non-fiscal print error: " + e.getMessage());
                if (isSdkConnectionOpen) {
                    cancelCurrentTransaction();
                    try { jnfpdrv.ndrv_close(); } catch (Exception ignored) {}
                    isSdkConnectionOpen = false;
                }
                call.reject("Non-fiscal print error: " + e.getMessage());
            }
        });
    }

    /**
     * Get last error message — no side effects (no SDK connection)
     */
    private String getLastErrorMessage(String prefix) {
        // Reads the driver's stored last error without opening a link. Paper out is checked first,
        // then offline, then mechanism error, then a non-zero device code with its description.
        // Otherwise a generic text is returned. An exception while reading appends its message to
        // the prefix instead.
        try {
            LastError lastError = new LastError();
            jnfpdrv.ndrv_get_last_error(lastError);

            if (lastError.getDle() != null) {
                if (lastError.getDle().getIsPaperOut() == 1) {
                    return prefix + ": Brak papieru w drukarce";
                }
                if (lastError.getDle().getIsOnline() == 0) {
                    return prefix + ": Drukarka offline";
                }
                if (lastError.getDle().getIsPrinterErr() == 1) {
                    return prefix + ": Błąd mechanizmu drukującego";
                }
            }

            int errorCode = lastError.getErrorCodeFromDevice();
            if (errorCode != 0) {
                String errorDesc = lastError.getErrorDescriptionDevice();
                return prefix + ": " + errorDesc + " (kod: " + errorCode + ")";
            }

            return prefix + ": Nieznany błąd drukarki";
        } catch (Exception e) {
            return prefix + ": " + e.getMessage();
        }
    }

    /**
     * Get last error message and handle it
     */
    private void handlePrinterError(PluginCall call, String context) {
        try {
            dlog("handlePrinterError START ctx=" + context);
            // ndrv_get_last_error() fills object in-place, may throw
            LastError lastError = new LastError();
            try {
                jnfpdrv.ndrv_get_last_error(lastError);
                dlog("ndrv_get_last_error OK");
            } catch (Exception e) {
                dlog("ndrv_get_last_error FAIL: " + e.getMessage());
            }

            // The message starts as the context. DLE flags replace it in this order: paper out,
            // offline, mechanism error. A non-zero device code with a description replaces it
            // again, and the details are appended last. For example, paperOut=1 with code 0 gives
            // "Brak papieru [ctx=... devCode=0 DLE[online=1 paperOut=1 printerErr=0]]".
            String errorMessage = context;
            int errorCode = 0;
            String devDesc = "";

            try { errorCode = lastError.getErrorCodeFromDevice(); } catch (Exception e) { dlog("getErrorCode fail"); }
            try { devDesc = lastError.getErrorDescriptionDevice(); } catch (Exception ignored) {}

            // Build detailed status from all available fields
            StringBuilder details = new StringBuilder();
            details.append("ctx=").append(context);
            details.append(" devCode=").append(errorCode);
            if (devDesc != null && !devDesc.isEmpty()) details.append(" devDesc=").append(devDesc);

            // Extract all DLE fields
            try {
                if (lastError.getDle() != null) {
                    int online = lastError.getDle().getIsOnline();
                    int paperOut = lastError.getDle().getIsPaperOut();
                    int printerErr = lastError.getDle().getIsPrinterErr();
                    details.append(" DLE[online=").append(online)
                           .append(" paperOut=").append(paperOut)
                           .append(" printerErr=").append(printerErr).append("]");

                    if (paperOut == 1) {
                        errorMessage = "Brak papieru";
                    } else if (online == 0) {
                        errorMessage = "Drukarka offline (DLE isOnline=0, devCode=" + errorCode + ")";
                    } else if (printerErr == 1) {
                        errorMessage = "Błąd mechanizmu drukującego";
                    }
                } else {
                    details.append(" DLE=null");
                }
            } catch (Exception e) {
                details.append(" DLE_ERR=").append(e.getMessage());
            }

            if (errorCode != 0 && devDesc != null && !devDesc.isEmpty()) {
                errorMessage = devDesc + " (kod: " + errorCode + ")";
            }
            errorMessage = errorMessage + " [" + details.toString() + "]";

            Log.e(TAG, "Printer error: " + errorMessage);
            dlog("cancelling transaction...");
            // Sends an abort and closes the link before resolving, so the next operation starts
            // without a half-finished transaction on this link.
            cancelCurrentTransaction();

            if (isSdkConnectionOpen) {
                try { jnfpdrv.ndrv_close(); } catch (Exception ignored) {}
                isSdkConnectionOpen = false;
            }

            dlog("handlePrinterError DONE: " + errorMessage);

            JSObject result = new JSObject();
            result.put("success", false);
            result.put("error", errorMessage);
            // errorCode is the device code, which stays 0 when the device reported none.
            result.put("errorCode", errorCode);
            result.put("diagLog", String.join("\n", diagLog));
            call.resolve(result);
        } catch (Exception fatal) {
            // Any exception while building the result still resolves, with the context, the
            // exception text and the trace.
            dlog("handlePrinterError exception: " + fatal.getMessage());
            if (isSdkConnectionOpen) {
                try { jnfpdrv.ndrv_close(); } catch (Exception ignored) {}
                isSdkConnectionOpen = false;
            }
            call.resolve(makeErrorResponseWithDiag(context + ": " + fatal.getMessage()));
        }
    }

    /**
     * Test printer connection using ping + raw TCP socket.
     * Does NOT use SDK connection — just checks if the port is open and responsive.
     * Params: ip (string), port (int, default 6001), timeout (int ms, default 3000)
     */
    @PluginMethod
    public void testConnection(PluginCall call) {
        // Runs three independent probes against the given ip and port without using the driver,
        // and always resolves with all results. ip is required.
        String ip = call.getString("ip");
        int port = call.getInt("port", 6001);
        int timeout = call.getInt("timeout", 3000);

        if (ip == null || ip.isEmpty()) {
            call.reject("IP address is required");
            return;
        }

        executor.execute(() -> {
            JSObject result = new JSObject();
            result.put("ip", ip);
            result.put("port", port);

            // 1. Ping test
            boolean pingReachable = false;
            String pingError = null;
            try {
                java.net.InetAddress address = java.net.InetAddress.getByName(ip);
                // isReachable waits up to timeout. Its result does not depend on the TCP probe
                // below, so a host can fail this test and still accept TCP.
                pingReachable = address.isReachable(timeout);
            } catch (Exception e) {
                pingError = e.getMessage();
            }
            result.put("pingReachable", pingReachable);
            if (pingError != null) result.put("pingError", pingError);

            // 2. TCP socket connect test
            boolean tcpConnected = false;
            String tcpError = null;
            long responseTime = 0;
            java.net.Socket socket = null;
            String printerResponse = "none";
            int responseBytes = 0;
            try {
                long startTime = System.currentTimeMillis();
                socket = new java.net.Socket();
                socket.connect(new java.net.InetSocketAddress(ip, port), timeout);
                // responseTime covers only the connect itself, not the read below.
                responseTime = System.currentTimeMillis() - startTime;
                tcpConnected = true;

                // Try to read any response from printer
                try {
                    // After connecting, waits up to 1 second for up to 256 bytes the device may
                    // send first, and decodes them as UTF-8. No bytes or a read timeout leaves
                    // printerResponse as "none" and the count at 0.
                    socket.setSoTimeout(1000);
                    java.io.InputStream in = socket.getInputStream();
                    byte[] buf = new byte[256];
                    int n = in.read(buf);
                    if (n > 0) {
                        printerResponse = new String(buf, 0, n, "UTF-8");
                        responseBytes = n;
                    }
                } catch (Exception readErr) {
                    // No data received within the read timeout
                }
            } catch (Exception e) {
                tcpError = e.getMessage();
            } finally {
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
            }
            result.put("tcpConnected", tcpConnected);
            if (tcpError != null) result.put("tcpError", tcpError);
            result.put("responseTime", responseTime);
            result.put("printerResponse", printerResponse);
            result.put("printerResponseBytes", responseBytes);

            // 3. Try common ports (to see if printer uses different port)
            JSArray openPorts = new JSArray();
            // Each other port gets a 500 ms connect attempt. The port already tested is skipped,
            // so at most five ports are tried. A probe socket whose connect fails is not closed in
            // this loop.
            int[] testPorts = {6001, 6666, 9100, 80, 443, 23};
            for (int p : testPorts) {
                if (p == port) continue; // already tested
                try {
                    java.net.Socket sock = new java.net.Socket();
                    sock.connect(new java.net.InetSocketAddress(ip, p), 500);
                    sock.close();
                    openPorts.put(p);
                } catch (Exception ignored) {}
            }
            result.put("otherOpenPorts", openPorts);

            Log.i(TAG, "Test connection result: ping=" + pingReachable + " tcp=" + tcpConnected + " time=" + responseTime + "ms otherPorts=" + openPorts.toString());
            call.resolve(result);
        });
    }

    /**
     * Disable the printer's control printout (option 2) via SDK packet.
     * Sends the packet "#o\t2\t0\t" with CRC.
     */
    private void disableControlPrintout() {
        // Called only from connect, on its verification link. The packet text is sent as is, with
        // the CRC flag set; a failure or exception is only logged and connect still succeeds.
        try {
            Packet packet = new Packet();
            packet.setPacketSend("#o\t2\t0\t");
            packet.setIsCrc(1);
            int result = jnfpdrv.ndrv_ioctrl(jnfpdrv.NDRV_SEND_PACKET, packet, jnfpdrv.NDRV_LEN_IGNORE, 0);
            if (result == jnfpdrv.NDRV_ERROR) {
                Log.w(TAG, "Failed to disable control printout (option 2)");
            } else {
                Log.i(TAG, "Control printout disabled successfully");
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception while disabling control printout: " + e.getMessage());
        }
    }
}
