/*
 * Part of the stand-in servers (not app code). Stands in for the cloud's SOCKS5 relay (the proxy
 * servers vpn/getConfig names) that the app's com.miravel.socks client (camera stream and
 * commands) and the Chilkat stand-in com.chilkatsoft.a_2 (home-server requests by the cloud route)
 * go through. A small working SOCKS5 server on 127.0.0.1, a thread per connection:
 * RFC 1928 CONNECT with RFC 1929 user/password (method 02 only; the login given at construction).
 *   greeting  05 n methods      -> 05 02 (one write), or 05 FF and close when 02 is not offered
 *   login     01 ULEN U PLEN P  -> 01 00 (one write), or 01 01 and close
 *   CONNECT   05 01 00 ATYP(1 IPv4 | 3 domain) ADDR PORT -> 05 00 00 01 00 00 00 00 00 00 (one
 *             write) then bytes are relayed both ways; REP 5 when the connect fails, REP 2 for a
 *             target that is neither mapped nor loopback (traffic stays on this machine), REP 7 for
 *             another command, REP 8 for another address type.
 * BND.ADDR/PORT are sent as zeros: the app reads only the first 4 reply bytes and scans the other
 * 6 as part of the HTTP reply, where a byte 'H' just before "HTTP/1.1 200" would hide the status.
 * mapPort(requested, local): a CONNECT to any address with that port goes to 127.0.0.1:local (so
 * <vpnIp>:80 reaches the camera stand-in and <vpnIp>:443 the home-server stand-in).
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SocksRelay {

    private final int requestedPort;
    private final String user;
    private final String password;
    private volatile java.util.function.BiPredicate<String, String> loginCheck;
    private ServerSocket serverSocket;
    private final Map<Integer, Integer> portMap = new ConcurrentHashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final List<String> targets = Collections.synchronizedList(new ArrayList<>());
    private final List<String> logins = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean verbose;

    public SocksRelay(int port, String user, String password) {
        this.requestedPort = port;
        this.user = user;
        this.password = password;
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "standin-socks-accept");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) close(s);
        open.clear();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** A CONNECT to any address with port requestedPort goes to 127.0.0.1:localPort. */
    public void mapPort(int requestedPort, int localPort) {
        portMap.put(requestedPort, localPort);
    }

    public void setVerbose(boolean on) {
        verbose = on;
    }

    /** The CONNECT targets as "host:port" (as asked, before mapping), oldest first. */
    public List<String> getTargets() {
        synchronized (targets) {
            return new ArrayList<>(targets);
        }
    }

    /** Accepts the logins this check accepts instead of the one given at construction. */
    public void setLoginCheck(java.util.function.BiPredicate<String, String> check) {
        this.loginCheck = check;
    }

    /** The logins tried, as "user:password", oldest first. */
    public List<String> getLogins() {
        synchronized (logins) {
            return new ArrayList<>(logins);
        }
    }

    private void acceptLoop() {
        ServerSocket ss = serverSocket;
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                open.add(s);
                Thread t = new Thread(() -> serve(s), "standin-socks-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        Socket target = null;
        boolean relaying = false;
        try {
            client.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // greeting
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean userPass = false;
            for (byte m : methods) userPass |= m == 2;
            if (!userPass) {
                out.write(new byte[] {5, (byte) 0xFF});
                return;
            }
            out.write(new byte[] {5, 2});
            out.flush();
            // RFC 1929 login
            if (in.readUnsignedByte() != 1) return;
            String u = readString(in, in.readUnsignedByte());
            String p = readString(in, in.readUnsignedByte());
            logins.add(u + ":" + p);
            java.util.function.BiPredicate<String, String> check = loginCheck;
            if (check != null ? !check.test(u, p) : !u.equals(user) || !p.equals(password)) {
                out.write(new byte[] {1, 1});
                out.flush();
                if (verbose) System.out.println("socks: login refused for " + u);
                return;
            }
            out.write(new byte[] {1, 0});
            out.flush();
            // request
            int ver = in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            // The reserved byte is read and ignored: RFC 1928 requires it to be zero, but a
            // nonzero value is not refused here.
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            String host;
            if (atyp == 1) {
                byte[] a = new byte[4];
                in.readFully(a);
                host = (a[0] & 0xff) + "." + (a[1] & 0xff) + "." + (a[2] & 0xff) + "." + (a[3] & 0xff);
            } else if (atyp == 3) {
                host = readString(in, in.readUnsignedByte());
            } else {
                reply(out, 8);
                return;
            }
            int port = in.readUnsignedShort();
            targets.add(host + ":" + port);
            if (ver != 5 || cmd != 1) {
                reply(out, 7);
                return;
            }
            Integer mapped = portMap.get(port);
            String toHost = mapped != null ? "127.0.0.1" : host;
            int toPort = mapped != null ? mapped : port;
            if (mapped == null && !isLoopback(host)) {
                if (verbose) System.out.println("socks: refused " + host + ":" + port + " (not mapped, not loopback)");
                reply(out, 2);
                return;
            }
            target = new Socket();
            try {
                target.connect(new InetSocketAddress(toHost, toPort), 5000);
            } catch (IOException e) {
                if (verbose) System.out.println("socks: " + host + ":" + port + " -> " + toHost + ":" + toPort + " failed");
                reply(out, 5);
                return;
            }
            open.add(target);
            target.setTcpNoDelay(true);
            if (verbose) System.out.println("socks: " + u + " " + host + ":" + port + " -> " + toHost + ":" + toPort);
            reply(out, 0);
            Socket t = target;
            Thread back = new Thread(() -> pump(t, client, true), "standin-socks-back");
            back.setDaemon(true);
            back.start();
            relaying = true;
            pump(client, target, false);
        } catch (IOException e) {
            // client went away
        } finally {
            if (!relaying) {   // once relaying, the pumps close the sockets
                close(client);
                if (target != null) close(target);
            }
        }
    }

    /** Copies from → to. The target's end closes both; the client's end half-closes the target. */
    private void pump(Socket from, Socket to, boolean fromTarget) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) != -1;) {
                out.write(buf, 0, n);
                out.flush();
            }
            if (!fromTarget) {
                to.shutdownOutput();
                return;
            }
        } catch (IOException e) {
            // either side went away
        }
        close(from);
        close(to);
    }

    private void reply(OutputStream out, int rep) throws IOException {
        out.write(new byte[] {5, (byte) rep, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static String readString(DataInputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        in.readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static boolean isLoopback(String host) {
        return host.equals("localhost") || host.startsWith("127.") || host.equals("::1");
    }

    private void close(Socket s) {
        open.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** Starts a relay: [port [user password [requested:local ...]]], defaults 1080 user password. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1080;
        String user = args.length > 2 ? args[1] : "user";
        String password = args.length > 2 ? args[2] : "password";
        SocksRelay relay = new SocksRelay(port, user, password);
        for (int i = 3; i < args.length; i++) {
            String[] m = args[i].split(":");
            relay.mapPort(Integer.parseInt(m[0]), Integer.parseInt(m[1]));
        }
        relay.setVerbose(true);
        relay.start();
        System.out.println("Stand-in SOCKS5 relay on 127.0.0.1:" + relay.getPort() + ", login " + user + "/" + password
                + ", port map " + relay.portMap + ". Ctrl-C stops.");
        Thread.currentThread().join();
    }
}
