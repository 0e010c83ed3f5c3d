/*
 * Part of the stand-in servers (not app code). Stands in for the home server (the box that commands
 * the other devices) that ServerApiClient/RequestManager, MapCache/CacheSyncThread/CacheDownloadTask,
 * connection/ApiClient (installArchive, testDownload) and CameraPreviewActivity (camconf) talk to,
 * and that discovery/MdnsDiscoverer and discovery/UpnpScanner find.
 *
 * One port on 127.0.0.1 serves HTTPS (first byte 0x16, certificate from Tls) and plain HTTP alike;
 * a small HTTP/1.1 server on sockets, one thread per connection, keep-alive, Content-Length on
 * every reply. Paths are matched after folding repeated slashes ("//icons/040/list.txt") and
 * dropping a leading host segment ("/127.0.0.1:8443/icons/..", the relay form). The query
 * parameter address=LAN|WAN is ignored. State lives in memory, loaded from home.json beside
 * this file (classpath standin/home.json, the system property standin.home, or
 * stubs/hosts/standin/home.json above the working or class directory).
 *
 * GET  /api/systemstatus                          HGVersion, ServerName, ProjectVersion, UUID, ProxySupport, ResourcesVersion
 * GET  /api/allpanels?password=                   {"StatusText":"OK","ProjectVersion":N,"MobileDisplayProperties":[{ObjectId,DescriptionText}]}
 * GET  /api/panelconfig?id=&password=             {"StatusText":"OK","MobileDisplayProperties":{RowCount,ColumnCount,Cells:[..]}}
 * GET  /api/panelstatus?id=&password=&user=       {"StatusText":"OK","ProjectVersion":N,"CellValues":[{VeObjectId,IconIndex,DisplayValue,DisplayValueString,DisplayType}]}
 * GET  /api/xevent?id=&value=0x..&type=HEX&password=   {"StatusText":"OK"}; sets the cell's value (buttons toggle; value-only
 *                                                 and camera cells, and camconf camera ids, answer OK unchanged)
 * GET  /api/camconf                               {"StatusText":"OK","CamerasProperties":[{objectId,name,ip,...}]}
 * POST /api/mywihome?password=&action=add         stores the body (the VPN archive); {"StatusText":0}
 * GET  /api/downloadtest?password=                {"Status":true}
 * GET  /icons/NNN/list.txt, /icons/NNN/<TypeNumber>.<IconIndex>.png, /icons/NNN.zip   (NNN = 040 .. 400)
 * GET  /skins/list.txt, /skins/<base>.1.<w>.<h>.png
 * GET  /description.xml                           UPnP device description (SSDP LOCATION)
 * StatusText codes: 2001 wrong or missing password, 2002 malformed request, 2003 unknown panel or
 * object (the app reads 2001 as "ask for the password" and any other non-OK code as a red status).
 *
 * announce(): mDNS service "_wiho._tcp.local." (TXT IP "127.0.0.1:PORT", UUID, friendlyName
 * "WiHome [<name>]") and an SSDP responder on 239.255.255.250:1900 joined on loopback (LOCATION
 * http://127.0.0.1:PORT/description.xml). Multicast is for a network namespace with only loopback:
 * nothing multicasts until announce() is called, and it refuses to run beside another interface.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class HomeServer {
    public static final String MDNS_TYPE = "_wiho._tcp.local.";
    /** Icon sizes the app may ask for (MapCache.readScreenMetrics). */
    public static final int[] ICON_SIZES = {40, 60, 80, 100, 120, 160, 200, 240, 320, 400};
    /** Skin sizes (width x height): portrait and landscape for a 320x470 screen, and a large pair. */
    private static final int[][] SKIN_SIZES = {{320, 470}, {470, 320}, {1080, 1920}, {1920, 1080}};
    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;

    private static final String WRONG_PASSWORD = "2001";
    private static final String BAD_REQUEST = "2002";
    private static final String UNKNOWN_OBJECT = "2003";

    /** One cell of a panel: its configuration and its current value. */
    private static final class Cell {
        String objectId, typeNumber, description, minimum, maximum, step, displayType, fixedIcon;
        int preset, style, column, row;
        long cellIndex;
        int value;
    }

    private static final class Panel {
        String objectId, description;
        int rows, columns;
        final List<Cell> cells = new ArrayList<>();
    }

    private final int requestedPort;
    private ServerSocket serverSocket;
    private SSLContext sslContext;
    private volatile boolean available = true;
    private volatile boolean filesAvailable = true;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();

    private String serverName, hgVersion, uuid, resourcesVersion, password;
    private int projectVersion;
    private boolean proxySupport;
    private final List<Panel> panels = new ArrayList<>();
    private final List<Map<String, Object>> cameras = new ArrayList<>();
    private byte[] lastArchive;
    private final List<String> requestLog = new ArrayList<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    private JmDNS jmdns;
    private MulticastSocket ssdpSocket;
    private DatagramSocket ssdpReplySocket;

    /** A server on 127.0.0.1:port (0 = any free port), state from home.json. Call start(). */
    public HomeServer(int port) {
        this.requestedPort = port;
        try {
            load(readData());
        } catch (IOException e) {
            throw new IllegalStateException("home.json: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ life cycle

    public synchronized void start() throws IOException {
        if (serverSocket != null) {
            return;
        }
        try {
            sslContext = Tls.serverContext();
        } catch (Exception e) {
            throw new IOException("TLS context: " + e, e);
        }
        if (files.isEmpty()) {
            makeFiles();
        }
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
        serverSocket = ss;
        Thread t = new Thread(() -> acceptLoop(ss), "home-server-accept");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        unannounce();
        if (serverSocket != null) {
            closeQuietly(serverSocket);
            serverSocket = null;
        }
        closeAllConnections();
    }

    public synchronized int getPort() {
        return serverSocket == null ? requestedPort : serverSocket.getLocalPort();
    }

    /** "127.0.0.1:PORT", the LAN address the app stores for this server. */
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    // ------------------------------------------------------------------ state, for a test or a person

    /** A new project version; the app sees it in allpanels/panelstatus replies and reloads. */
    public synchronized void setProjectVersion(int version) {
        projectVersion = version;
    }

    public synchronized int getProjectVersion() {
        return projectVersion;
    }

    public synchronized void setPassword(String newPassword) {
        password = newPassword;
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized String getUuid() {
        return uuid;
    }

    /** Another server identity on the same address (a second home server for the app). */
    public synchronized void setUuid(String newUuid) {
        uuid = newUuid;
    }

    public synchronized String getServerName() {
        return serverName;
    }

    /** false: every connection (open ones too) is closed without an answer, and SSDP is silent. */
    public void setAvailable(boolean isAvailable) {
        available = isAvailable;
        if (!isAvailable) {
            closeAllConnections();
        }
    }

    /** false: the icon and skin files and their lists answer 404 (a failed resource download). */
    public void setFilesAvailable(boolean isAvailable) {
        filesAvailable = isAvailable;
    }

    /** The cell's current DisplayValue code (e.g. 0x4001), or -1 for an unknown cell. */
    public synchronized int getValue(String cellId) {
        Cell c = findCell(cellId);
        return c == null ? -1 : c.value;
    }

    /** The cell's current DisplayValueString, or null for an unknown cell. */
    public synchronized String getValueString(String cellId) {
        Cell c = findCell(cellId);
        return c == null ? null : valueString(c);
    }

    /** Changes a cell's value as if the device had changed (no limits applied). */
    public synchronized void setValue(String cellId, int code) {
        Cell c = findCell(cellId);
        if (c == null) {
            throw new IllegalArgumentException("no cell " + cellId);
        }
        c.value = code & 0xFFFF;
    }

    /** The camconf "ip" of every camera, e.g. "http://127.0.0.1:8081" (a missing scheme gets http://). */
    public synchronized void setCameraAddress(String ip) {
        String v = ip.contains("://") ? ip : "http://" + ip;
        for (Map<String, Object> cam : cameras) {
            cam.put("ip", v);
        }
    }

    /** Sets one camconf key of every camera, e.g. ("pathToMotionImg", "") for a camera with stills only. */
    public synchronized void setCameraValue(String key, Object value) {
        for (Map<String, Object> cam : cameras) {
            cam.put(key, value);
        }
    }

    /** The body of the last accepted archive POST (api/mywihome), or null. */
    public synchronized byte[] getLastArchive() {
        return lastArchive == null ? null : lastArchive.clone();
    }

    /** The paths of the icon archives and the skins (what the cloud's resource list names). */
    public synchronized List<String> getResourcePaths() {
        List<String> out = new ArrayList<>();
        for (String p : files.keySet()) if (p.endsWith(".zip") || (p.startsWith("/skins/") && p.endsWith(".png"))) out.add(p);
        return out;
    }

    /** The requests seen so far, as "METHOD /path?query" (newest last, at most 500). */
    public synchronized List<String> getRequestLog() {
        return new ArrayList<>(requestLog);
    }

    // ------------------------------------------------------------------ data

    private static String readData() throws IOException {
        try (InputStream in = HomeServer.class.getResourceAsStream("home.json")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        String prop = System.getProperty("standin.home");
        if (prop != null) {
            return Files.readString(Paths.get(prop));
        }
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get(System.getProperty("user.dir")).toAbsolutePath());
        try {
            starts.add(Paths.get(HomeServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception | Error ignored) {
            // no code source: only the working directory is searched
        }
        for (Path start : starts) {
            for (Path dir = start; dir != null; dir = dir.getParent()) {
                Path f = dir.resolve("stubs/hosts/standin/home.json");
                if (Files.isRegularFile(f)) {
                    return Files.readString(f);
                }
            }
        }
        throw new IOException("not found (classpath standin/home.json, -Dstandin.home, stubs/hosts/standin/home.json)");
    }

    @SuppressWarnings("unchecked")
    private void load(String text) {
        Map<String, Object> root = (Map<String, Object>) Json.parse(text);
        serverName = str(root.get("ServerName"));
        hgVersion = str(root.get("HGVersion"));
        projectVersion = ((Number) root.get("ProjectVersion")).intValue();
        uuid = str(root.get("UUID"));
        proxySupport = Boolean.TRUE.equals(root.get("ProxySupport"));
        resourcesVersion = str(root.get("ResourcesVersion"));
        password = str(root.get("password"));
        for (Object po : (List<Object>) root.get("panels")) {
            Map<String, Object> pm = (Map<String, Object>) po;
            Panel p = new Panel();
            p.objectId = str(pm.get("ObjectId"));
            p.description = str(pm.get("DescriptionText"));
            p.rows = ((Number) pm.get("RowCount")).intValue();
            p.columns = ((Number) pm.get("ColumnCount")).intValue();
            for (Object co : (List<Object>) pm.get("Cells")) {
                Map<String, Object> cm = (Map<String, Object>) co;
                Cell c = new Cell();
                c.objectId = str(cm.get("ObjectId"));
                c.typeNumber = str(cm.get("TypeNumber"));
                c.preset = ((Number) cm.get("Preset")).intValue();
                c.style = ((Number) cm.get("Style")).intValue();
                c.description = str(cm.get("CellDescription"));
                c.cellIndex = ((Number) cm.get("CellIndex")).longValue();
                c.minimum = str(cm.get("Minimum"));
                c.maximum = str(cm.get("Maximum"));
                c.step = str(cm.get("Step"));
                c.column = ((Number) cm.get("CellColumn")).intValue();
                c.row = ((Number) cm.get("CellRow")).intValue();
                c.value = Integer.decode(str(cm.get("DisplayValue")));
                c.fixedIcon = cm.containsKey("IconIndex") ? str(cm.get("IconIndex")) : "0";
                c.displayType = cm.containsKey("DisplayType") ? str(cm.get("DisplayType")) : "";
                p.cells.add(c);
            }
            panels.add(p);
        }
        Object cams = root.get("cameras");
        if (cams != null) {
            for (Object o : (List<Object>) cams) {
                cameras.add(new LinkedHashMap<>((Map<String, Object>) o));
            }
        }
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private Cell findCell(String id) {
        for (Panel p : panels) {
            for (Cell c : p.cells) {
                if (c.objectId.equalsIgnoreCase(id)) {
                    return c;
                }
            }
        }
        return null;
    }

    private Panel findPanel(String id) {
        for (Panel p : panels) {
            if (p.objectId.equalsIgnoreCase(id)) {
                return p;
            }
        }
        return null;
    }

    private boolean isCameraId(String id) {
        for (Map<String, Object> cam : cameras) {
            if (str(cam.get("objectId")).equals(id)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ values (ValueCodec's encoding)

    /** The signed number a code carries: low byte for 0x4000/0x6000, +-tenths for 0xA000. */
    private static int number(int code) {
        if ((code & 0xE000) == 0xA000) {
            int m = code & 0xFFF;
            return (code & 0x1000) != 0 ? -m : m;
        }
        return code & 0xFF;
    }

    private static int encode(int type, int n) {
        if (type == 0xA000) {
            int code = 0xA000 | (Math.abs(n) & 0xFFF);
            return n < 0 ? code | 0x1000 : code;
        }
        return type | (n & 0xFF);
    }

    private static int limit(String hex) {
        try {
            return Integer.parseInt(hex.substring(2), 16);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** As ValueCodec.formatValue: "3", "40%", "-1.5°C". */
    private static String format(int code) {
        switch (code & 0xE000) {
            case 0x4000:
                return String.valueOf(code & 0xFF);
            case 0x6000:
                return (code & 0xFF) + "%";
            case 0xA000:
                float t = (code & 0xFFF) / 10.0F;
                return String.valueOf((code & 0x1000) != 0 ? -t : t) + "\u00b0C";
            default:
                return "";
        }
    }

    private static boolean isButton(Cell c) {
        return c.preset == 0 || c.preset == 1;
    }

    private static String valueString(Cell c) {
        if (isButton(c)) {
            return c.value == limit(c.maximum) ? "On" : "Off";
        }
        if (c.preset == 2) {
            return (c.value & 1) == 1 ? "Yes" : "No";
        }
        return format(c.value);
    }

    private static String iconIndex(Cell c) {
        if (isButton(c)) {
            return c.value == limit(c.maximum) ? "1" : "0";
        }
        if (c.preset == 2) {
            return (c.value & 1) == 1 ? "1" : "0";
        }
        if (c.preset == 3) {
            return number(c.value) > number(limit(c.minimum)) ? "1" : "0";
        }
        return c.fixedIcon;
    }

    /** Applies an xevent value: buttons toggle, yes/no takes 0x4001/0x4002, others take the code within the limits. */
    private static void apply(Cell c, int code) {
        if (isButton(c)) {
            int max = limit(c.maximum);
            c.value = c.value == max ? limit(c.minimum) : max;
            return;
        }
        if (c.preset == 2) {
            c.value = code;
            return;
        }
        if (c.preset == 3 || c.preset == 4) {
            int type = code & 0xE000;
            int min = limit(c.minimum), max = limit(c.maximum);
            int n = number(code);
            if (min >= 0 && (min & 0xE000) == type) {
                n = Math.max(n, number(min));
            }
            if (max >= 0 && (max & 0xE000) == type) {
                n = Math.min(n, number(max));
            }
            c.value = encode(type, n);
        }
        // value-only and camera cells: nothing to set
    }

    // ------------------------------------------------------------------ HTTP

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                break;
            }
            if (!available) {
                closeQuietly(s);
                continue;
            }
            Thread t = new Thread(() -> serve(s), "home-server-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket raw) {
        openSockets.add(raw);
        Socket tlsSocket = null;
        try {
            raw.setSoTimeout(30000);
            InputStream rawIn = raw.getInputStream();
            int first = rawIn.read();
            if (first < 0 || !available) {
                return;
            }
            byte[] consumed = {(byte) first};
            InputStream in;
            OutputStream out;
            if (first == 0x16) {
                SSLSocket tls = (SSLSocket) sslContext.getSocketFactory()
                        .createSocket(raw, new ByteArrayInputStream(consumed), true);
                tls.setUseClientMode(false);
                tlsSocket = tls;
                openSockets.add(tls);
                in = new BufferedInputStream(tls.getInputStream());
                out = new BufferedOutputStream(tls.getOutputStream());
            } else {
                in = new BufferedInputStream(new SequenceInputStream(new ByteArrayInputStream(consumed), rawIn));
                out = new BufferedOutputStream(raw.getOutputStream());
            }
            while (available) {
                Request req = Request.read(in, out);
                if (req == null || !available) {
                    break;
                }
                Object[] reply = handle(req);
                if (!available) {
                    break;
                }
                byte[] body = (byte[]) reply[2];
                String head = "HTTP/1.1 " + reply[0] + "\r\n"
                        + "Content-Type: " + reply[1] + "\r\n"
                        + "Content-Length: " + body.length + "\r\n"
                        + "Cache-Control: no-cache\r\n"
                        + "Connection: " + (req.close ? "close" : "keep-alive") + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                if (!req.method.equals("HEAD")) {
                    out.write(body);
                }
                out.flush();
                if (req.close) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // a broken or timed-out connection just ends
        } finally {
            if (tlsSocket != null) {
                closeQuietly(tlsSocket);
                openSockets.remove(tlsSocket);
            }
            closeQuietly(raw);
            openSockets.remove(raw);
        }
    }

    private void closeAllConnections() {
        for (Socket s : new ArrayList<>(openSockets)) {
            closeQuietly(s);
            openSockets.remove(s);
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** One parsed request. */
    private static final class Request {
        String method, target, path, query = "";
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> rawParams = new LinkedHashMap<>();
        byte[] body = new byte[0];
        boolean close;

        static Request read(InputStream in, OutputStream out) throws IOException {
            String line = readLine(in);
            while (line != null && line.isEmpty()) {
                line = readLine(in);
            }
            if (line == null) {
                return null;
            }
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                throw new IOException("bad request line");
            }
            Request r = new Request();
            r.method = parts[0].toUpperCase(Locale.ROOT);
            r.target = parts[1];
            String version = parts.length > 2 ? parts[2] : "HTTP/1.0";
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            String conn = r.headers.getOrDefault("connection", "").toLowerCase(Locale.ROOT);
            r.close = conn.contains("close") || (version.equals("HTTP/1.0") && !conn.contains("keep-alive"));
            if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            if (r.headers.getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                while (true) {
                    String size = readLine(in);
                    if (size == null) {
                        throw new IOException("truncated chunk");
                    }
                    int semi = size.indexOf(';');
                    int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                    if (n == 0) {
                        while (true) { // trailers up to the empty line
                            String t = readLine(in);
                            if (t == null || t.isEmpty()) {
                                break;
                            }
                        }
                        break;
                    }
                    body.write(readExactly(in, n));
                    readLine(in);
                }
                r.body = body.toByteArray();
            } else if (r.headers.containsKey("content-length")) {
                r.body = readExactly(in, Integer.parseInt(r.headers.get("content-length").trim()));
            }
            String target = r.target;
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            if (q >= 0) {
                r.query = target.substring(q + 1);
                target = target.substring(0, q);
            }
            r.path = normalize(target);
            for (String pair : r.query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                r.rawParams.putIfAbsent(k, v);
                try {
                    r.params.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    r.params.putIfAbsent(k, v);
                }
            }
            return r;
        }

        /** Folds repeated slashes and drops a leading host segment ("/127.0.0.1:8443/icons/.."). */
        static String normalize(String p) {
            p = ("/" + p).replaceAll("/{2,}", "/");
            String[] seg = p.substring(1).split("/", 2);
            if (seg.length == 2 && (seg[0].contains(":") || seg[0].matches("[0-9.]+|localhost"))) {
                p = "/" + seg[1];
            }
            return p;
        }

        private static byte[] readExactly(InputStream in, int n) throws IOException {
            if (n < 0 || n > 64 * 1024 * 1024) {
                throw new IOException("bad body length " + n);
            }
            byte[] b = in.readNBytes(n);
            if (b.length != n) {
                throw new IOException("truncated body");
            }
            return b;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\n') {
                    break;
                }
                if (c != '\r') {
                    b.write(c);
                }
                if (b.size() > 16384) {
                    throw new IOException("line too long");
                }
            }
            if (c < 0 && b.size() == 0) {
                return null;
            }
            return b.toString(StandardCharsets.ISO_8859_1);
        }
    }

    private static Object[] reply(String status, String type, byte[] body) {
        return new Object[] {status, type, body};
    }

    private static Object[] json(Object value) {
        return reply("200 OK", "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Object[] status(Object code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("StatusText", code);
        return json(m);
    }

    private static Object[] text(String status, String body) {
        return reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Password check as the app sends it: URL-encoded on api/ calls, raw on the archive POST and downloadtest. */
    private boolean passwordOk(Request r) {
        String given = r.params.get("password");
        return given != null && (given.equals(password) || r.rawParams.get("password").equals(password));
    }

    private synchronized Object[] handle(Request r) {
        requestLog.add(r.method + " " + r.path + (r.query.isEmpty() ? "" : "?" + r.query));
        if (requestLog.size() > 500) {
            requestLog.remove(0);
        }
        String p = r.path;
        if (p.startsWith("/api/")) {
            return api(p.substring(5).replaceAll("/+$", ""), r);
        }
        if (p.equals("/description.xml")) {
            return reply("200 OK", "text/xml; charset=utf-8", description().getBytes(StandardCharsets.UTF_8));
        }
        byte[] file = filesAvailable ? files.get(p) : null;
        if (file != null) {
            String type = p.endsWith(".png") ? "image/png" : p.endsWith(".zip") ? "application/zip" : "text/plain; charset=utf-8";
            return reply("200 OK", type, file);
        }
        if (p.equals("/")) {
            return text("200 OK", "Home server stand-in \"" + serverName + "\" (UUID " + uuid + "): /api/..., /icons/NNN/list.txt, /skins/list.txt, /description.xml\n");
        }
        return text("404 Not Found", "not found: " + p + "\n");
    }

    private Object[] api(String name, Request r) {
        switch (name) {
            case "systemstatus": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("HGVersion", hgVersion);
                m.put("ServerName", serverName);
                m.put("ProjectVersion", projectVersion);
                m.put("UUID", uuid);
                m.put("ProxySupport", proxySupport);
                m.put("ResourcesVersion", resourcesVersion);
                return json(m);
            }
            case "camconf": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("StatusText", "OK");
                m.put("CamerasProperties", new ArrayList<>(cameras));
                return json(m);
            }
            case "allpanels":
            case "panelconfig":
            case "panelstatus":
            case "xevent":
                if (!passwordOk(r)) {
                    return status(WRONG_PASSWORD);
                }
                return panelCall(name, r);
            case "mywihome":
                if (!r.method.equals("POST")) {
                    return text("405 Method Not Allowed", "POST only\n");
                }
                if (!passwordOk(r)) {
                    return status(2001);
                }
                if (!"add".equals(r.params.get("action"))) {
                    return status(2002);
                }
                lastArchive = r.body;
                return status(0);
            case "downloadtest": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("Status", passwordOk(r));
                return json(m);
            }
            default:
                return text("404 Not Found", "no such call: api/" + name + "\n");
        }
    }

    private Object[] panelCall(String name, Request r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("StatusText", "OK");
        if (name.equals("allpanels")) {
            m.put("ProjectVersion", projectVersion);
            List<Object> list = new ArrayList<>();
            for (Panel p : panels) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("ObjectId", p.objectId);
                e.put("DescriptionText", p.description);
                list.add(e);
            }
            m.put("MobileDisplayProperties", list);
            return json(m);
        }
        String id = r.params.get("id");
        if (id == null || id.isEmpty()) {
            return status(BAD_REQUEST);
        }
        if (name.equals("xevent")) {
            Cell c = findCell(id);
            if (c == null) {
                return isCameraId(id) ? json(m) : status(UNKNOWN_OBJECT);
            }
            int code;
            try {
                code = Integer.decode(r.params.getOrDefault("value", ""));
            } catch (NumberFormatException e) {
                return status(BAD_REQUEST);
            }
            apply(c, code & 0xFFFF);
            return json(m);
        }
        Panel p = findPanel(id);
        if (p == null) {
            return status(UNKNOWN_OBJECT);
        }
        if (name.equals("panelconfig")) {
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("RowCount", p.rows);
            props.put("ColumnCount", p.columns);
            List<Object> cells = new ArrayList<>();
            for (Cell c : p.cells) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("ObjectId", c.objectId);
                e.put("TypeNumber", c.typeNumber);
                e.put("Preset", c.preset);
                e.put("Style", c.style);
                e.put("CellDescription", c.description);
                e.put("CellIndex", c.cellIndex);
                e.put("Minimum", c.minimum);
                e.put("Maximum", c.maximum);
                e.put("Step", c.step);
                e.put("CellColumn", c.column);
                e.put("CellRow", c.row);
                cells.add(e);
            }
            props.put("Cells", cells);
            m.put("MobileDisplayProperties", props);
            return json(m);
        }
        m.put("ProjectVersion", projectVersion);
        List<Object> values = new ArrayList<>();
        for (Cell c : p.cells) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("VeObjectId", c.objectId);
            e.put("IconIndex", iconIndex(c));
            e.put("DisplayValue", String.format("0x%04x", c.value));
            e.put("DisplayValueString", valueString(c));
            e.put("DisplayType", c.displayType);
            values.add(e);
        }
        m.put("CellValues", values);
        return json(m);
    }

    private String friendlyName() {
        return "WiHome [" + serverName + "]"; // 8-character prefix ending in '[' (MdnsDiscoverer, UpnpScanner)
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <URLBase>http://" + getAddress() + "/</URLBase>\n"
                + "  <device>\n"
                + "    <deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n"
                + "    <friendlyName>" + xml(friendlyName()) + "</friendlyName>\n"
                + "    <manufacturer>Miravel</manufacturer>\n"
                + "    <modelName>Upnp-WiHome</modelName>\n"
                + "    <modelDescription>WiHome home server (stand-in)</modelDescription>\n"
                + "    <modelNumber>" + xml(hgVersion) + "</modelNumber>\n"
                + "    <UDN>uuid:" + xml(uuid) + "</UDN>\n"
                + "    <presentationURL>http://" + getAddress() + "/</presentationURL>\n"
                + "  </device>\n"
                + "</root>\n";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------ resource files

    private synchronized void makeFiles() throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        // icon names: <TypeNumber>.<IconIndex>.png, two states for presets 0-3
        Set<String> types = new LinkedHashSet<>();
        Set<String> names = new TreeSet<>();
        for (Panel p : panels) {
            for (Cell c : p.cells) {
                types.add(c.typeNumber);
                names.add(c.typeNumber + ".0.png");
                names.add(c.typeNumber + "." + c.fixedIcon + ".png");
                if (c.preset <= 3) {
                    names.add(c.typeNumber + ".1.png");
                }
            }
        }
        List<String> typeOrder = new ArrayList<>(types);
        for (int size : ICON_SIZES) {
            String dir = String.format("/icons/%03d/", size);
            StringBuilder list = new StringBuilder();
            ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
                for (String n : names) {
                    String[] parts = n.split("\\.");
                    byte[] png = icon(size, typeOrder.indexOf(parts[0]), Integer.parseInt(parts[1]));
                    files.put(dir + n, png);
                    list.append(n).append("\r\n");
                    zip.putNextEntry(new ZipEntry(n));
                    zip.write(png);
                    zip.closeEntry();
                }
            }
            files.put(dir + "list.txt", list.toString().getBytes(StandardCharsets.UTF_8));
            files.put(String.format("/icons/%03d.zip", size), zipBytes.toByteArray());
        }
        StringBuilder skins = new StringBuilder();
        for (int[] wh : SKIN_SIZES) {
            String n = "plain.1." + wh[0] + "." + wh[1] + ".png"; // <base>.<format 1>.<width>.<height>.png
            files.put("/skins/" + n, skin(wh[0], wh[1]));
            skins.append(n).append("\r\n");
        }
        files.put("/skins/list.txt", skins.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A size x size PNG: one solid shape per type (shape and hue by type), bright when state > 0. */
    private static byte[] icon(int size, int type, int state) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float hue = (type * 0.17F) % 1.0F;
        g.setColor(state > 0 ? Color.getHSBColor(hue, 0.9F, 1.0F) : Color.getHSBColor(hue, 0.35F, 0.45F));
        int m = size / 8, d = size - 2 * m;
        switch (type % 5) {
            case 0:
                g.fillOval(m, m, d, d);
                break;
            case 1:
                g.fillRect(m, m, d, d);
                break;
            case 2:
                g.fillPolygon(new Polygon(new int[] {size / 2, size - m, m}, new int[] {m, size - m, size - m}, 3));
                break;
            case 3:
                g.fillPolygon(new Polygon(new int[] {size / 2, size - m, size / 2, m}, new int[] {m, size / 2, size - m, size / 2}, 4));
                break;
            default:
                g.fillRoundRect(m, m + d / 6, d, d * 2 / 3, d / 4, d / 4);
                break;
        }
        g.dispose();
        return png(img);
    }

    private static byte[] skin(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(w <= h ? new Color(0x1e2a38) : new Color(0x2a1e38));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ discovery

    /**
     * Starts the mDNS service and the SSDP responder. Only inside a network namespace whose only
     * interface is loopback (unshare -n; ip link set lo up; ip route add 224.0.0.0/4 dev lo):
     * refuses with IllegalStateException when another interface is up.
     * The jmdns responder is created on the wildcard address, as MdnsDiscoverer creates its own:
     * jmdns drops packets from a loopback source unless its own address is loopback too
     * (HostInfo.shouldIgnorePacket), and in such a namespace a wildcard jmdns sends from 0.0.0.0,
     * so this way both a 0.0.0.0 and a 127.0.0.1 jmdns client see the service.
     */
    public synchronized void announce() throws IOException {
        if (serverSocket == null) {
            throw new IllegalStateException("start() first");
        }
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (n.isUp() && !n.isLoopback()) {
                throw new IllegalStateException("announce() multicasts: run it in a network namespace with only loopback (up: " + n.getName() + ")");
            }
        }
        if (jmdns == null) {
            JmDNS j = JmDNS.create(InetAddress.getByAddress("wihome-server", new byte[4]), "wihome-server");
            Map<String, String> txt = new LinkedHashMap<>();
            txt.put("IP", getAddress());
            txt.put("UUID", uuid);
            txt.put("friendlyName", friendlyName());
            j.registerService(ServiceInfo.create(MDNS_TYPE, serverName, getPort(), 0, 0, txt));
            jmdns = j;
        }
        if (ssdpSocket == null) {
            InetAddress group = InetAddress.getByName(SSDP_GROUP);
            NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
            MulticastSocket s = new MulticastSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(group, SSDP_PORT)); // the group address: only multicast reaches it
            s.joinGroup(new InetSocketAddress(group, SSDP_PORT), lo);
            ssdpSocket = s;
            ssdpReplySocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            DatagramSocket replies = ssdpReplySocket;
            Thread t = new Thread(() -> ssdpLoop(s, replies), "home-server-ssdp");
            t.setDaemon(true);
            t.start();
        }
    }

    public synchronized void unannounce() {
        if (jmdns != null) {
            JmDNS j = jmdns;
            jmdns = null;
            j.unregisterAllServices();
            closeQuietly(j);
        }
        if (ssdpSocket != null) {
            ssdpSocket.close();
            ssdpReplySocket.close();
            ssdpSocket = null;
            ssdpReplySocket = null;
        }
    }

    private void ssdpLoop(MulticastSocket s, DatagramSocket replies) {
        byte[] buf = new byte[4096];
        while (!s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (IOException e) {
                break;
            }
            String msg = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.ISO_8859_1);
            if (!available || !msg.startsWith("M-SEARCH")) {
                continue;
            }
            String st = null;
            for (String line : msg.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("ST")) {
                    st = line.substring(colon + 1).trim();
                }
            }
            String id;
            synchronized (this) {
                id = uuid;
            }
            String answerSt;
            if ("ssdp:all".equals(st) || "upnp:rootdevice".equals(st)) {
                answerSt = "upnp:rootdevice";
            } else if (("uuid:" + id).equals(st) || "urn:schemas-upnp-org:device:Basic:1".equals(st)) {
                answerSt = st;
            } else {
                continue;
            }
            String usn = answerSt.equals("uuid:" + id) ? answerSt : "uuid:" + id + "::" + answerSt;
            String answer = "HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "EXT:\r\n"
                    + "LOCATION: http://" + getAddress() + "/description.xml\r\n"
                    + "SERVER: Linux/3.0 UPnP/1.0 Upnp-WiHome/1.0\r\n"
                    + "ST: " + answerSt + "\r\n"
                    + "USN: " + usn + "\r\n"
                    + "\r\n";
            byte[] data = answer.getBytes(StandardCharsets.ISO_8859_1);
            try {
                replies.send(new DatagramPacket(data, data.length, p.getSocketAddress()));
            } catch (IOException e) {
                // the searcher is gone
            }
        }
    }

    // ------------------------------------------------------------------ JSON (just enough)

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != j.s.length()) {
                throw j.error("trailing text");
            }
            return v;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at offset " + i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            ws();
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw error("unexpected '" + c + "'");
            }
            if (num.matches("-?\\d+")) {
                return Long.valueOf(num);
            }
            return Double.valueOf(num);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw error("expected '" + c + "'");
            }
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e); break;
                }
            }
        }

        /** Maps, lists, strings, numbers, booleans and null; non-ASCII as \\uXXXX. */
        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                String s = v.toString();
                b.append('"');
                for (int k = 0; k < s.length(); k++) {
                    char c = s.charAt(k);
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20 || c > 0x7e) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            }
        }
    }

    // ------------------------------------------------------------------ for a person

    /**
     * java standin.HomeServer [port] [--camera http://127.0.0.1:PORT] [--announce]
     * Then commands on stdin: version N | password P | down | up | get ID | set ID 0xNNNN | quit.
     */
    public static void main(String[] args) throws Exception {
        int port = 8443;
        String camera = null;
        boolean announce = false;
        for (int k = 0; k < args.length; k++) {
            if (args[k].equals("--camera") && k + 1 < args.length) {
                camera = args[++k];
            } else if (args[k].equals("--announce")) {
                announce = true;
            } else {
                port = Integer.parseInt(args[k]);
            }
        }
        HomeServer server = new HomeServer(port);
        if (camera != null) {
            server.setCameraAddress(camera);
        }
        server.start();
        System.out.println("Home server stand-in \"" + server.getServerName() + "\" on https://" + server.getAddress()
                + "/api/... (plain http on the same port), password " + server.getPassword() + ", UUID " + server.getUuid());
        if (announce) {
            server.announce(); // only inside a network namespace that has only loopback
            System.out.println("announced over mDNS (" + MDNS_TYPE + ") and SSDP");
        }
        System.out.println("commands: version N | password P | down | up | get ID | set ID 0xNNNN | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "version": server.setProjectVersion(Integer.parseInt(w[1])); break;
                    case "password": server.setPassword(w.length > 1 ? w[1] : ""); break;
                    case "down": server.setAvailable(false); break;
                    case "up": server.setAvailable(true); break;
                    case "get": System.out.printf("%s = 0x%04x (%s)%n", w[1], server.getValue(w[1]), server.getValueString(w[1])); break;
                    case "set": server.setValue(w[1], Integer.decode(w[2])); break;
                    case "quit": server.stop(); return;
                    case "": break;
                    default: System.out.println("?"); break;
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        Thread.currentThread().join(); // stdin closed: keep serving
    }
}
