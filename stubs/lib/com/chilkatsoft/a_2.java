/*
 * Stand-in for the Chilkat HTTP library's client (CkHttp; not served by any registry), under the
 * obfuscated name the app uses. Written from the app's calls (RequestManager, MapCache); plain
 * JDK code. Members, only those the app calls:
 *   a_2()            new client
 *   boolean f(code)  licence unlock: always refuses (returns false); no key is accepted
 *   void a(String)   SOCKS5 user name
 *   void b(String)   SOCKS5 password
 *   void c(String)   SOCKS5 host
 *   void a(int)      SOCKS5 port
 *   void a()         close any open connection (reset before re-pointing)
 *   String e(url)    GET url through the SOCKS5 proxy; body (UTF-8) when the status is 200, else null
 *   b_2 d(url)       same GET; the response (status and body), or null on a connection error
 * The GET: SOCKS5 (RFC 1928; RFC 1929 user/password when a user is set) CONNECT by domain name to
 * the URL's host and port (443 for https, 80 for http), then TLS for https trusting any
 * certificate without a host name check, then "GET path HTTP/1.1" with Host and
 * "Connection: close"; the body is read by Content-Length, chunked, or until close. Timeouts 10 s.
 * With no SOCKS5 host set it connects to the URL's host directly. No exception escapes.
 */
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class a_2 {

    private static final int TIMEOUT_MS = 10000;

    private String socksUser;
    private String socksPassword;
    private String socksHost;
    private int socksPort = 1080;
    private volatile Socket open;

    public a_2() {
    }

    /** Licence unlock. The licence check stays in force: no key is accepted. */
    public boolean f(String unlockCode) {
        return false;
    }

    /** SOCKS5 user name. */
    public void a(String user) {
        socksUser = user;
    }

    /** SOCKS5 password. */
    public void b(String password) {
        socksPassword = password;
    }

    /** SOCKS5 host. */
    public void c(String host) {
        socksHost = host;
    }

    /** SOCKS5 port. */
    public void a(int port) {
        socksPort = port;
    }

    /** Closes any open connection. */
    public void a() {
        Socket s = open;
        open = null;
        closeQuietly(s);
    }

    /** GET url; the body as UTF-8 when the status is 200, else null. */
    public String e(String url) {
        b_2 r = d(url);
        if (r == null || r.b() != 200) {
            return null;
        }
        return r.a();
    }

    /** GET url; the response, or null when no HTTP reply was read. */
    public b_2 d(String url) {
        Socket socket = null;
        Socket top = null;
        try {
            Target t = Target.parse(url);
            socket = new Socket();
            top = socket;
            open = socket;
            if (socksHost != null && socksHost.length() > 0) {
                socket.connect(new InetSocketAddress(socksHost, socksPort), TIMEOUT_MS);
                socket.setSoTimeout(TIMEOUT_MS);
                socksConnect(socket, t.host, t.port);
            } else {
                socket.connect(new InetSocketAddress(t.host, t.port), TIMEOUT_MS);
                socket.setSoTimeout(TIMEOUT_MS);
            }
            Socket io = socket;
            if (t.https) {
                SSLSocket ssl = (SSLSocket) trustAll().getSocketFactory()
                        .createSocket(socket, t.host, t.port, true);
                ssl.setSoTimeout(TIMEOUT_MS);
                ssl.startHandshake();
                io = ssl;
                top = ssl;
                open = ssl;
            }
            OutputStream out = io.getOutputStream();
            String hostHeader = t.hostForHeader();
            if (t.port != (t.https ? 443 : 80)) {
                hostHeader += ":" + t.port;
            }
            String request = "GET " + t.path + " HTTP/1.1\r\n"
                    + "Host: " + hostHeader + "\r\n"
                    + "Accept: */*\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return readResponse(io.getInputStream());
        } catch (Exception e) {
            return null;
        } finally {
            if (open == top) {
                open = null;
            }
            closeQuietly(top);
            closeQuietly(socket);
        }
    }

    // ---- SOCKS5 ----

    private void socksConnect(Socket s, String host, int port) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        boolean withAuth = socksUser != null && socksUser.length() > 0;
        if (withAuth) {
            out.write(new byte[] {5, 2, 0, 2});
        } else {
            out.write(new byte[] {5, 1, 0});
        }
        out.flush();
        byte[] choice = readFully(in, 2);
        if (choice[0] != 5) {
            throw new IOException("not a SOCKS5 proxy");
        }
        int method = choice[1] & 0xff;
        if (method == 2 && withAuth) {
            byte[] u = socksUser.getBytes(StandardCharsets.UTF_8);
            byte[] p = (socksPassword == null ? "" : socksPassword).getBytes(StandardCharsets.UTF_8);
            if (u.length > 255 || p.length > 255) {
                throw new IOException("SOCKS5 credentials too long");
            }
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            auth.write(1);
            auth.write(u.length);
            auth.write(u);
            auth.write(p.length);
            auth.write(p);
            out.write(auth.toByteArray());
            out.flush();
            byte[] status = readFully(in, 2);
            if (status[1] != 0) {
                throw new IOException("SOCKS5 authentication refused");
            }
        } else if (method != 0) {
            throw new IOException("no acceptable SOCKS5 method");
        }
        byte[] h = host.getBytes(StandardCharsets.ISO_8859_1);
        if (h.length > 255) {
            throw new IOException("host name too long");
        }
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        req.write(new byte[] {5, 1, 0, 3});
        req.write(h.length);
        req.write(h);
        req.write((port >> 8) & 0xff);
        req.write(port & 0xff);
        out.write(req.toByteArray());
        out.flush();
        byte[] reply = readFully(in, 4);
        if (reply[0] != 5 || reply[1] != 0) {
            throw new IOException("SOCKS5 CONNECT failed: " + (reply[1] & 0xff));
        }
        int addrLen;
        switch (reply[3]) {
            case 1: addrLen = 4; break;
            case 4: addrLen = 16; break;
            case 3: addrLen = readFully(in, 1)[0] & 0xff; break;
            default: throw new IOException("bad SOCKS5 address type");
        }
        readFully(in, addrLen + 2);
    }

    // ---- TLS ----

    private static SSLContext trustAll() throws Exception {
        TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {tm}, null);
        return ctx;
    }

    // ---- HTTP reply ----

    private static b_2 readResponse(InputStream in) throws IOException {
        int status;
        String transferEncoding;
        long contentLength;
        do {
            String statusLine = readLine(in);
            if (statusLine == null || !statusLine.startsWith("HTTP/")) {
                throw new IOException("bad status line");
            }
            String[] parts = statusLine.split(" ", 3);
            if (parts.length < 2) {
                throw new IOException("bad status line");
            }
            status = Integer.parseInt(parts[1].trim());
            transferEncoding = null;
            contentLength = -1;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (name.equals("content-length")) {
                    contentLength = Long.parseLong(value);
                } else if (name.equals("transfer-encoding")) {
                    transferEncoding = value.toLowerCase(Locale.ROOT);
                }
            }
            if (line == null) {
                throw new EOFException("headers cut short");
            }
        } while (status >= 100 && status < 200);

        byte[] body;
        if (status == 204 || status == 304) {
            body = new byte[0];
        } else if (transferEncoding != null && transferEncoding.contains("chunked")) {
            body = readChunked(in);
        } else if (contentLength >= 0) {
            if (contentLength > Integer.MAX_VALUE) {
                throw new IOException("body too large");
            }
            body = readFully(in, (int) contentLength);
        } else {
            body = in.readAllBytes();
        }
        return new b_2(status, body);
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (;;) {
            String sizeLine = readLine(in);
            if (sizeLine == null) {
                throw new EOFException("chunk size missing");
            }
            int semi = sizeLine.indexOf(';');
            if (semi >= 0) {
                sizeLine = sizeLine.substring(0, semi);
            }
            int size = Integer.parseInt(sizeLine.trim(), 16);
            if (size == 0) {
                String trailer;
                while ((trailer = readLine(in)) != null && trailer.length() > 0) {
                    // trailers are ignored
                }
                return body.toByteArray();
            }
            body.write(readFully(in, size));
            readLine(in); // CRLF after the chunk
        }
    }

    /** A line without its CR LF, or null at end of stream before any byte. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        boolean any = false;
        while ((c = in.read()) != -1) {
            any = true;
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (!any) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length != n) {
            throw new EOFException("stream ended early");
        }
        return b;
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The parts of an http(s) URL the GET needs. */
    private static final class Target {
        boolean https;
        String host;
        int port;
        String path;

        String hostForHeader() {
            return host.indexOf(':') >= 0 ? "[" + host + "]" : host;
        }

        static Target parse(String url) throws IOException {
            if (url == null) {
                throw new IOException("no URL");
            }
            Target t = new Target();
            int sep = url.indexOf("://");
            if (sep < 0) {
                throw new IOException("no scheme");
            }
            String scheme = url.substring(0, sep).toLowerCase(Locale.ROOT);
            if (scheme.equals("https")) {
                t.https = true;
            } else if (!scheme.equals("http")) {
                throw new IOException("unsupported scheme " + scheme);
            }
            String rest = url.substring(sep + 3);
            int end = rest.length();
            for (int i = 0; i < rest.length(); i++) {
                char ch = rest.charAt(i);
                if (ch == '/' || ch == '?' || ch == '#') {
                    end = i;
                    break;
                }
            }
            String authority = rest.substring(0, end);
            String path = rest.substring(end);
            int hash = path.indexOf('#');
            if (hash >= 0) {
                path = path.substring(0, hash);
            }
            if (path.isEmpty() || path.charAt(0) == '?') {
                path = "/" + path;
            }
            t.path = path.replace(" ", "%20");
            int at = authority.lastIndexOf('@');
            if (at >= 0) {
                authority = authority.substring(at + 1);
            }
            t.port = t.https ? 443 : 80;
            if (authority.startsWith("[")) {
                int close = authority.indexOf(']');
                if (close < 0) {
                    throw new IOException("bad host");
                }
                t.host = authority.substring(1, close);
                if (close + 1 < authority.length() && authority.charAt(close + 1) == ':') {
                    t.port = Integer.parseInt(authority.substring(close + 2));
                }
            } else {
                int colon = authority.lastIndexOf(':');
                if (colon >= 0) {
                    t.host = authority.substring(0, colon);
                    String p = authority.substring(colon + 1);
                    if (!p.isEmpty()) {
                        t.port = Integer.parseInt(p);
                    }
                } else {
                    t.host = authority;
                }
            }
            if (t.host.isEmpty()) {
                throw new IOException("no host");
            }
            return t;
        }
    }
}
