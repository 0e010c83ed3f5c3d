/*
 * Part of the stand-in servers (not app code). Stands in for an IP camera (a device) that the app's
 * com.miravel.camera client and CameraPreviewActivity talk to, directly on the LAN or through the
 * cloud relay (SOCKS5 to <vpnIp>:80, see SocksRelay.mapPort). Plain HTTP/1.1 on 127.0.0.1, a
 * thread per connection, Basic authentication with the login given at construction.
 *
 * Paths (each also as /cam/<name><path> and /<name><path>, the relay's forms):
 *   /videostream.cgi   multipart/x-mixed-replace MJPEG: per frame "--frame\r\nContent-Type:
 *                      image/jpeg\r\nContent-Length: N\r\n\r\n" + N JPEG bytes + "\r\n", 5 frames/s;
 *                      under /cam/<name> wrapped in Transfer-Encoding: chunked (one chunk a part)
 *   /snapshot.cgi      one JPEG with Content-Length, connection kept alive for the next request
 *   /decoder_control.cgi?command=N   0 up, 2 down, 4 left, 6 right, 1 stop, 25 pan, 26 patrol:
 *                      moves the drawn pan/tilt position, recorded, answers 200 "ok"
 * No compression whatever Accept-Encoding says; header lines are not interpreted except
 * Authorization (so a "Host: null" passes).
 * Frames are 320x240 JPEGs (AWT, headless) showing the frame counter and the position.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class CameraServer {

    public static final String MOTION_PATH = "/videostream.cgi";
    public static final String STILL_PATH = "/snapshot.cgi";
    public static final String COMMAND_PATH = "/decoder_control.cgi";
    private static final int FRAME_MS = 200;
    private static final int SPEED = 30;            // position units per second while moving

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private final int requestedPort;
    private final String user;
    private final String password;
    private volatile String name = "cam1";
    private ServerSocket serverSocket;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong frameCounter = new AtomicLong();
    private volatile boolean available = true;
    private volatile boolean verbose;
    // pan/tilt state, guarded by this
    private double pan;
    private double tilt;
    private int dx;
    private int dy;
    private String mode = "stopped";
    private long lastMove = System.nanoTime();

    /** user null or "" = no login asked. */
    public CameraServer(int port, String user, String password) {
        this.requestedPort = port;
        this.user = user;
        this.password = password;
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "standin-camera-accept");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        closeAll();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The camera's name in the relay paths /cam/<name>… and /<name>…; "cam1" by default. */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** false: open connections are closed and new ones are closed at once, without a reply. */
    public void setAvailable(boolean available) {
        this.available = available;
        if (!available) closeAll();
    }

    public void setVerbose(boolean on) {
        verbose = on;
    }

    /** The command numbers received, oldest first. */
    public List<Integer> getCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Every request target (path and query as sent), oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public long getFrameCount() {
        return frameCounter.get();
    }

    /** Current pan (-180..180) and tilt (-90..90). */
    public synchronized int[] getPosition() {
        advance();
        return new int[] {(int) Math.round(pan), (int) Math.round(tilt)};
    }

    // ---- connections ----

    private void acceptLoop() {
        ServerSocket ss = serverSocket;
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                if (!available) {
                    s.close();
                    continue;
                }
                open.add(s);
                Thread t = new Thread(() -> serve(s), "standin-camera-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void closeAll() {
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            s.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (available) {
                String requestLine = readLine(in);
                if (requestLine == null) return;
                if (requestLine.isEmpty()) continue;
                String auth = null;
                for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
                    int colon = h.indexOf(':');
                    if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("Authorization")) {
                        auth = h.substring(colon + 1).trim();
                    }
                }
                String[] parts = requestLine.split(" ");
                String target = parts.length > 1 ? parts[1] : "/";
                requests.add(target);
                if (verbose) System.out.println("camera: " + requestLine);
                if (!handle(target, auth, out)) return;
            }
        } catch (SocketTimeoutException e) {
            // idle keep-alive connection
        } catch (IOException e) {
            // client went away
        } finally {
            open.remove(s);
        }
    }

    /** Answers one request; false when the connection is to be closed. */
    private boolean handle(String target, String auth, OutputStream out) throws IOException {
        if (target.startsWith("http://")) {
            int slash = target.indexOf('/', 7);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        boolean chunked = false;
        String cam = name;
        if (target.startsWith("/cam/" + cam + "/")) {
            target = target.substring(5 + cam.length());
            chunked = true;
        } else if (target.startsWith("/" + cam + "/")) {
            target = target.substring(1 + cam.length());
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        if (!authorized(auth)) {
            out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\n"
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return false;
        }
        switch (path) {
            case MOTION_PATH:
                stream(out, chunked);
                return false;
            case STILL_PATH: {
                byte[] jpeg = frame();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\nConnection: keep-alive\r\nCache-Control: no-cache\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.flush();
                return true;
            }
            case COMMAND_PATH: {
                Integer command = null;
                for (String p : query.split("&")) {
                    if (p.startsWith("command=")) {
                        try {
                            command = Integer.valueOf(p.substring(8));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                if (command == null) {
                    reply(out, "400 Bad Request", "no command\n");
                } else {
                    commands.add(command);
                    command(command);
                    reply(out, "200 OK", "ok\n");
                }
                return true;
            }
            default:
                reply(out, "404 Not Found", "not found\n");
                return true;
        }
    }

    private boolean authorized(String auth) {
        if (user == null || user.isEmpty()) return true;
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(user + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void reply(OutputStream out, String status, String body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                + "\r\nConnection: keep-alive\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private void stream(OutputStream out, boolean chunked) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n"
                + (chunked ? "Transfer-Encoding: chunked\r\n" : "") + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        while (available && !serverSocket.isClosed()) {
            byte[] jpeg = frame();
            ByteArrayOutputStream part = new ByteArrayOutputStream(jpeg.length + 100);
            part.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            part.write(jpeg);
            part.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            if (chunked) out.write((Integer.toHexString(part.size()) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            part.writeTo(out);
            if (chunked) out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (chunked) {
            out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    // ---- pan/tilt ----

    private synchronized void command(int command) {
        advance();
        switch (command) {
            case 0 -> move(0, -1, "up");
            case 2 -> move(0, 1, "down");
            case 4 -> move(-1, 0, "left");
            case 6 -> move(1, 0, "right");
            case 1 -> move(0, 0, "stopped");
            case 25 -> move(dx == 0 ? 1 : dx, 0, "pan");
            case 26 -> move(dx == 0 ? 1 : dx, dy == 0 ? 1 : dy, "patrol");
            default -> { }
        }
    }

    private void move(int dx, int dy, String mode) {
        this.dx = dx;
        this.dy = dy;
        this.mode = mode;
    }

    /** Moves the position for the time since the last call; pan and patrol turn at the limits. */
    private void advance() {
        long now = System.nanoTime();
        double step = SPEED * (now - lastMove) / 1e9;
        lastMove = now;
        boolean bounce = mode.equals("pan") || mode.equals("patrol");
        pan += dx * step;
        tilt += dy * step;
        if (pan > 180 || pan < -180) {
            pan = Math.max(-180, Math.min(180, pan));
            if (bounce) dx = -dx;
        }
        if (tilt > 90 || tilt < -90) {
            tilt = Math.max(-90, Math.min(90, tilt));
            if (bounce) dy = -dy;
        }
    }

    // ---- frames ----

    /** A new JPEG showing the frame number and the position. */
    private byte[] frame() throws IOException {
        long n = frameCounter.incrementAndGet();
        double p;
        double t;
        String m;
        synchronized (this) {
            advance();
            p = pan;
            t = tilt;
            m = mode;
        }
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(30, 60, 90));
        g.fillRect(0, 0, 320, 240);
        g.setColor(new Color(90, 140, 90));
        g.fillRect(0, 170, 320, 70);
        int x = 160 + (int) Math.round(p * 140 / 180);
        int y = 120 + (int) Math.round(t * 100 / 90);
        g.setColor(Color.YELLOW);
        g.setStroke(new BasicStroke(2));
        g.drawOval(x - 12, y - 12, 24, 24);
        g.drawLine(x - 20, y, x + 20, y);
        g.drawLine(x, y - 20, x, y + 20);
        g.setColor(Color.WHITE);
        g.fillRect(0, 234, (int) (n % 64) * 5, 6);
        try {
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
            g.drawString(name + "  frame " + n, 8, 20);
            g.drawString(String.format("pan %4d  tilt %3d", Math.round(p), Math.round(t)), 8, 40);
            g.drawString(m, 8, 60);
        } catch (Throwable noFonts) {
            // no fonts on this machine: the cross and the bar at the bottom still move
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A header line without CR LF (ISO-8859-1), or null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
            if (b.size() > 8192) throw new IOException("line too long");
        }
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    /** Starts a camera: [port [user password [name]]], defaults 8081 admin admin cam1. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        String user = args.length > 2 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "admin";
        CameraServer camera = new CameraServer(port, user, password);
        if (args.length > 3) camera.setName(args[3]);
        camera.setVerbose(true);
        camera.start();
        String base = "http://127.0.0.1:" + camera.getPort();
        System.out.println("Stand-in camera \"" + camera.getName() + "\" on " + base + ", login " + user + "/" + password);
        System.out.println("  stream " + base + MOTION_PATH + "   still " + base + STILL_PATH);
        System.out.println("  commands " + base + COMMAND_PATH + "?command=N (0 up, 2 down, 4 left, 6 right, 1 stop, 25 pan, 26 patrol)");
        System.out.println("  relay forms /cam/" + camera.getName() + "<path> and /" + camera.getName() + "<command>. Ctrl-C stops.");
        Thread.currentThread().join();
    }
}
