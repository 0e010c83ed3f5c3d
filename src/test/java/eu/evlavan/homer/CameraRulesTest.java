/*
 * Tests the rules under the camera jobs. Hand-built byte streams are fed to the MJPEG and chunked
 * readers, a scripted SOCKS5 server on a loopback socket replays replies to SocksSocket, and
 * drawing is counted through the surface shadow of the device. jpeg, bytes, b and part build the
 * inputs. ScriptedSocks and connect pair up: the server thread must be started before connect, and
 * connect joins it so that what it received can be read afterwards. Only device is shared state,
 * and tearDown closes it.
 */
package eu.evlavan.homer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.miravel.camera.Base64Encoder;
import com.miravel.camera.ChunkedInputStream;
import com.miravel.camera.DisplaySize;
import com.miravel.camera.MjpegClient;
import com.miravel.camera.MjpegInputStream;
import com.miravel.camera.SnapshotFetcher;
import com.miravel.wihome.R;
import com.miravel.socks.ProxyConfig;
import com.miravel.socks.SocksSocket;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import robohost.Device;
import robohost.DeviceSurfaceView;
import standin.CameraServer;
import standin.Hosts;

/** The rules the camera jobs rest on: MJPEG parts, chunked bodies, SOCKS5 replies, touch quadrants. */
@RunWith(HomerTestRunner.class)
public class CameraRulesTest {
    Device device = new Device();

    @After public void tearDown() { device.closeAll(); }

    /**
     * Encodes a black w×h JPEG with ImageIO, so a test can check the size after decoding.
     */
    static byte[] jpeg(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Byte arrays are copied as they are; anything else goes through toString in ISO-8859-1, one
     * byte per char. For example bytes("1\r\n", b(0xFF)) gives 31 0D 0A FF.
     */
    static byte[] bytes(Object... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) out.write(p instanceof byte[] ? (byte[]) p : p.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    @Test public void mjpegPartsAreCutByTheirContentLength() throws Exception {
        byte[] a = jpeg(32, 24), b = jpeg(16, 8);
        // The second part writes the header name in mixed case, with spaces before and after the
        // colon and an extra header; the third part has no Content-Length.
        MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(bytes(
                "--f\r\nContent-Type: image/jpeg\r\nContent-Length: " + a.length + "\r\n\r\n", a, "\r\n",
                "--f\r\ncontent-LENGTH :  " + b.length + "\r\nX-Other: 7\r\n\r\n", b, "\r\n",
                "--f\r\nContent-Type: image/jpeg\r\n\r\n", a, "\r\n")), true);
        Bitmap first = in.readFrame();
        assertEquals(32, first.getWidth());
        assertEquals(24, first.getHeight());
        assertEquals(16, in.readFrame().getWidth());   // the name in any case, spaces and ':' skipped
        assertNull(in.readFrame());                     // a part without Content-Length gives no frame
    }

    @Test public void chunkedBodyIsJoinedUntilTheZeroChunk() throws Exception {
        // 0x1A = 26 is the length of " is twenty-six bytes long."; the trailer and "after" come
        // after the zero chunk and must not be returned.
        InputStream in = new ChunkedInputStream(new ByteArrayInputStream(bytes(
                "5\r\nhello\r\n", "1A\r\n", " is twenty-six bytes long.", "\r\n", "0\r\nTrailer: x\r\n\r\n", "after")));
        byte[] buf = new byte[64];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reading 7 bytes at a time makes reads cross chunk boundaries.
        for (int n; (n = in.read(buf, 0, 7)) != -1; ) out.write(buf, 0, n);
        assertEquals("hello is twenty-six bytes long.", out.toString("US-ASCII"));
        try {
            // "zz" is not a hex size, so the first read must throw.
            new ChunkedInputStream(new ByteArrayInputStream(bytes("zz\r\nhello\r\n"))).read(buf, 0, 5);
            fail("a malformed chunk size");
        } catch (IOException expected) {
        }
    }

    @Test public void basicLoginIsOneLine() {
        assertEquals("YWRtaW46YWRtaW4=", Base64Encoder.encode("admin:admin".getBytes()));
        String longer = Base64Encoder.encode(new byte[100]);
        // 100 bytes make 34 groups of 3 (the last one padded), and 34 × 4 = 136 chars with no line
        // breaks.
        assertEquals(136, longer.length());
        assertFalse(longer.contains("\n"));
    }

    /** A SOCKS5 server that answers each step with the given bytes and records what the client sent. */
    static final class ScriptedSocks extends Thread {
        /**
         * Port 0 lets the system pick a free port; binding to loopback keeps it local.
         */
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final byte[][] replies;
        final List<byte[]> received = new ArrayList<>();

        ScriptedSocks(byte[]... replies) throws IOException {
            this.replies = replies;
            // Daemon, so a client that never connects does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        @Override public void run() {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                // Only as many steps run as there are replies, so a one-reply script stops after
                // the greeting.
                int[] sizes = {3, -1, 10};   // greeting, login (01 ULEN U PLEN P), CONNECT with an IPv4 address
                for (int i = 0; i < replies.length; i++) {
                    byte[] got;
                    if (sizes[i] > 0) {
                        got = new byte[sizes[i]];
                        in.readFully(got);
                    } else {
                        // Reads the sub-negotiation version; a version other than 1 gives an empty
                        // user name. Then PLEN and the password are read, and both are stored as
                        // "user:password".
                        byte[] u = new byte[in.readUnsignedByte() == 1 ? in.readUnsignedByte() : 0];
                        in.readFully(u);
                        byte[] p = new byte[in.readUnsignedByte()];
                        in.readFully(p);
                        got = bytes(new String(u, StandardCharsets.ISO_8859_1), ":", new String(p, StandardCharsets.ISO_8859_1));
                    }
                    // The test thread reads received after join, so adds are guarded.
                    synchronized (received) {
                        received.add(got);
                    }
                    out.write(replies[i]);
                    out.flush();
                }
                // Keeps the socket open so the client can read the last reply before it closes.
                Thread.sleep(500);
            } catch (Exception e) {
                // the client went away
            }
        }
    }

    static String connect(ScriptedSocks server) throws Exception {
        return connect(server, SocksSocket.COMMAND_CONNECT, "10.1.2.3");
    }

    /** The outcome of a command through server: "ready" (with the relay's address of a UDP associate) or the status code. */
    static String connect(ScriptedSocks server, byte mode, String target) throws Exception {
        ProxyConfig config = new ProxyConfig();
        config.setHost("127.0.0.1");
        config.setSocksPort(server.server.getLocalPort());
        config.setUsername("user@example.com");
        config.setSocksPassword("secret");        // the SOCKS password
        config.setTargetHost(target);      // the target host
        config.setTargetPort(80);
        // The first callback to fire wins; the extra capacity keeps add from throwing if both
        // fire.
        BlockingQueue<String> outcome = new ArrayBlockingQueue<>(4);
        // A null relayAddress means a plain CONNECT; a UDP associate adds the relay address and
        // port that the server returned.
        new SocksSocket(config, mode, (sock, writer) -> outcome.add(sock.relayAddress == null ? "ready" : "ready " + sock.relayAddress.getHostAddress() + ":" + sock.relayPort),
                status -> outcome.add("" + status));
        // Null if neither callback fires within 5 s.
        String result = outcome.poll(5, TimeUnit.SECONDS);
        // Joining first means received is complete when the caller reads it.
        server.join(3000);
        return result;
    }

    /**
     * Each int is cut to its low byte, so 0xFF is stored as -1.
     */
    static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    @Test public void socksRepliesGiveTheirStatusCodes() throws Exception {
        // The greeting reply picks method 2 (user/password), the login status is 0, and the
        // CONNECT reply has status 0 with an IPv4 address of all zeros.
        ScriptedSocks ok = new ScriptedSocks(b(5, 2), b(1, 0), b(5, 0, 0, 1, 0, 0, 0, 0, 0, 0));
        assertEquals("ready", connect(ok));
        // Version 5, one method offered, method 2.
        assertArrayEquals(b(5, 1, 2), ok.received.get(0));
        assertEquals("user@example.com:secret", new String(ok.received.get(1), StandardCharsets.ISO_8859_1));
        assertArrayEquals(b(5, 1, 0, 1, 10, 1, 2, 3, 0, 80), ok.received.get(2));
        // 0xFF (no acceptable method) maps to -1, a failed login to -2, and a non-zero CONNECT
        // status to -3.
        assertEquals("-1", connect(new ScriptedSocks(b(5, 0xFF))));
        assertEquals("-2", connect(new ScriptedSocks(b(5, 2), b(1, 1))));
        assertEquals("-3", connect(new ScriptedSocks(b(5, 2), b(1, 0), b(5, 5, 0, 1, 0, 0, 0, 0, 0, 0))));
    }

    @Test public void socksUdpAssociateAndBrokenRepliesAreReported() throws Exception {
        // The port bytes 4 and 56 make 4 × 256 + 56 = 1080.
        assertEquals("ready 127.0.0.1:1080", connect(new ScriptedSocks(b(5, 2), b(1, 0), b(5, 0, 0, 1, 127, 0, 0, 1, 4, 56)),
                SocksSocket.COMMAND_UDP_ASSOCIATE, "10.1.2.3"));
        // the proxy closes in the middle of its reply; a target host without an address
        assertEquals("-1", connect(new ScriptedSocks(b(5, 2), b(1, 0), b(5, 0))));
        // The name cannot be resolved, so no CONNECT is sent and the outcome is -3.
        assertEquals("-3", connect(new ScriptedSocks(b(5, 2), b(1, 0)), SocksSocket.COMMAND_CONNECT, "no-such-host.invalid"));
    }

    @Test public void touchQuadrantsFollowTheScreenDiagonals() {
        Activity a = device.start(Activity.class, null);
        List<Integer> codes = new ArrayList<>();
        MjpegClient client = new MjpegClient(a);
        client.setControlListener(codes::add);
        client.release();   // no connection, only the screen
        client.start();
        DisplaySize size = new DisplaySize(a);
        int w = size.getWidth(), h = size.getHeight();
        // Points above both diagonals, right of them, left of them and below them: top, right,
        // left, bottom.
        float[][] points = {{w / 2f, h * 0.1f}, {w * 0.9f, h * 0.3f}, {w * 0.1f, h * 0.7f}, {w / 2f, h * 0.9f}};
        for (float[] p : points) device.touch("container", p[0], p[1], p[0], p[1], 20);
        // Top gives -3, right -2, left -1 and bottom -4; each lift adds -5.
        assertEquals(List.of(-3, -5, -2, -5, -1, -5, -4, -5), codes);
    }

    // The MJPEG view of eu.evlavan.homer (MjpegView, MjpegRenderThread, MjpegFrameReader).

    static byte[] part(byte[] jpeg) throws IOException {
        // One multipart part with an exact Content-Length and the trailing CRLF.
        return bytes("--f\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n", jpeg, "\r\n");
    }

    /** A homer MjpegView reading in, given a size and shown on a, which creates its surface. */
    static MjpegView homerView(Activity a, InputStream in) {
        MjpegView v = new MjpegView(a, null);
        // The reader is set before the view is attached, so it is in place once the surface
        // exists.
        v.stream = new MjpegFrameReader(in);
        // A 64×48 layout gives the view a size without a parent to measure it.
        v.layout(0, 0, 64, 48);
        a.setContentView(v);
        return v;
    }

    static int posted(android.view.View v) {
        // Counts the frames the view posted to its surface.
        return ((DeviceSurfaceView) Shadow.extract(v)).getPosted();
    }

    @Test public void homerMjpegViewDrawsAndDrawsAgainWhenItsSurfaceComesBack() throws Exception {
        byte[] frame = part(jpeg(32, 24));
        InputStream endless = new InputStream() {
            int i;
            // Repeats the same part forever: i % frame.length wraps back to the boundary after
            // each part.
            @Override public int read() { return frame[i++ % frame.length] & 0xFF; }
        };
        Activity a = device.start(Activity.class, null);
        MjpegView v = homerView(a, endless);
        assertTrue(device.waitFor(() -> posted(v) > 0, 5000));
        a.setContentView(new android.view.View(a));   // the surface is destroyed
        a.setContentView(v);                          // and created again
        // Counted after the surface is recreated, so only a later post proves that drawing
        // resumed.
        int drawn = posted(v);
        assertTrue(device.waitFor(() -> posted(v) > drawn, 5000));
    }

    @Test public void homerMjpegViewSkipsAFrameThatDoesNotDecodeAndStopsAtTheEndOfTheStream() throws Exception {
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);   // as on a device: no image gives null
        Activity a = device.start(Activity.class, null);
        // The first part declares one byte but carries two (FF D8) and does not decode, so only
        // the valid second part is posted; after it the stream ends and streaming turns false.
        MjpegView v = homerView(a, new ByteArrayInputStream(bytes(
                "--f\r\nContent-Length: 1\r\n\r\n", b(0xFF, 0xD8), "\r\n", part(jpeg(32, 24)))));
        assertTrue(device.waitFor(() -> !v.streaming, 5000));
        assertEquals(1, posted(v));
    }

    @Test public void homerMjpegReaderWithoutAFrameStartFailsWithIOException() {
        // 50000 zero bytes hold no FF D8 frame start.
        assertThrows(IOException.class, () -> new MjpegFrameReader(new ByteArrayInputStream(new byte[50000])).readFrame());
    }

    // The camera stream library (com.miravel.camera).

    @Test public void chunkedSingleByteReadIsUnsigned() throws Exception {
        // A single-byte read must return 255, not -1, which would look like the end of the stream.
        assertEquals(0xFF, new ChunkedInputStream(new ByteArrayInputStream(bytes("1\r\n", b(0xFF), "\r\n0\r\n\r\n"))).read());
    }

    @Test public void mjpegStreamEndOrBadLengthIsAnError() throws Exception {
        // The first part ends before its headers are finished; the second has a length that is not
        // a number.
        for (String part : new String[] {"--f\r\nContent-Type: image/jpeg\r\n", "--f\r\nContent-Length: 1x2\r\n\r\n"}) {
            try {
                new MjpegInputStream(new ByteArrayInputStream(bytes(part)), true).readFrame();
                fail(part);
            } catch (IOException expected) {
            }
        }
    }

    static Bitmap white(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        return b;
    }

    /**
     * Native mode draws real pixels, so getPixel reads what was actually drawn.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real pixels
    @Test public void eachFrameSizeIsFittedAndPlaybackStartsAgain() {
        Activity a = device.start(Activity.class, null);
        a.setContentView(R.layout.video_mjpeg);
        // Lets the layout pass run so the view has a size.
        device.pump(100);
        com.miravel.camera.MjpegView view = a.findViewById(R.id.mjpeg_viewer);
        DeviceSurfaceView surface = Shadow.extract(view);
        view.setFrame(white(320, 240));
        view.startPlayback();
        assertTrue(device.waitFor(() -> surface.getPosted() > 0, 3000));
        view.setFrame(white(240, 320));   // taller: fitted higher than the first frame reached
        // A 4:3 frame fitted to width w is 3w/4 high and spans h/2 ± 3w/8. This point is 10 px
        // above its top edge: with w = 480 it is h/2 - 190. Only the taller portrait frame reaches
        // there.
        int x = view.getWidth() / 2, y = view.getHeight() / 2 - view.getWidth() * 3 / 8 - 10;
        assertTrue(device.waitFor(() -> surface.getShown().getPixel(x, y) == Color.WHITE, 3000));
        view.stopPlayback();   // as when the surface is destroyed
        view.startPlayback();
        // Counted after the restart, so a later post proves that playback restarted.
        int posted = surface.getPosted();
        view.setFrame(white(320, 240));
        assertTrue(device.waitFor(() -> surface.getPosted() > posted, 3000));
        view.stopPlayback();
    }

    /** Waits for the end of a request's header on s, then writes reply. */
    static void answer(Socket s, byte[] reply) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        // Shifts each byte into an int until the last four are CR LF CR LF (0x0d0a0d0a). At the
        // end of the stream readUnsignedByte throws EOFException.
        for (int last = 0; last != 0x0d0a0d0a; ) last = last << 8 | in.readUnsignedByte();
        s.getOutputStream().write(reply);
    }

    @Test public void relayedStillsCloseTheOldConnectionAndABrokenStillReconnects() throws Exception {
        Hosts hosts = Hosts.get();
        hosts.cloud.addAccount("stills@example.com", "pw", true);
        ServerSocket target = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        BlockingQueue<Socket> accepted = new ArrayBlockingQueue<>(9);
        // Accepts connections into the queue until target is closed.
        new Thread(() -> {
            try {
                while (true) accepted.add(target.accept());
            } catch (IOException e) {
                // closed
            }
        }).start();
        List<Integer> errors = new CopyOnWriteArrayList<>();
        MjpegClient client = new MjpegClient(device.start(Activity.class, null));
        client.setUrl("http://127.0.0.1:" + target.getLocalPort());
        client.setPath("/snapshot.cgi");
        // Requests go through the relay's SOCKS port with its login, then on to target.
        client.setProxyHost("127.0.0.1");
        client.setSocksPort(hosts.relay.getPort());
        client.setProxyUser("stills@example.com");
        client.setProxyPassword("pw");
        client.setErrorListener(errors::add);
        client.start();
        Socket first = accepted.poll(10, TimeUnit.SECONDS);
        byte[] still = jpeg(8, 8);
        // Each reply is written only after a full request header arrives, so the seven answers
        // pace seven still requests.
        for (int i = 0; i < 7; i++) answer(first, bytes("HTTP/1.1 200 OK\r\nContent-Length: " + still.length + "\r\n\r\n", still));
        Socket second = accepted.poll(10, TimeUnit.SECONDS);
        first.setSoTimeout(1000);
        assertEquals(-1, first.getInputStream().read());   // 7 stills a connection; the old one is closed
        // The reply declares 100 bytes but sends 5, and the socket is then closed mid-body.
        answer(second, bytes("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nshort"));
        second.close();
        assertNotNull(accepted.poll(10, TimeUnit.SECONDS));   // a still broken off reconnects ...
        assertFalse(errors.contains(1));                      // ... and is no error
        client.release();
        target.close();
    }

    @Test public void snapshotIsFetchedFromItsUrl() throws Exception {
        CameraServer open = new CameraServer(0, null, null);
        open.start();
        SnapshotFetcher.setUrl("http://127.0.0.1:" + open.getPort() + "/snapshot.cgi");
        // The camera server's snapshot is expected to be 320 px wide.
        assertEquals(320, SnapshotFetcher.fetchSnapshot().getWidth());
        // Stops the server this test started.
        open.stop();
    }
}
