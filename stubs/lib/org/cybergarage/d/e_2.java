/*
 * Stand-in for the CyberLink for Java UPnP stack's ControlPoint (not served by any registry),
 * under the short name the app uses (org.cybergarage.d is its UPnP package). Written from
 * the app's calls (discovery/UpnpScanner, SearchTask, SearchOnceTask, TickHandler); plain JDK code.
 * Members, only those the app calls:
 *   e_2(char)                 new control point (the argument is unused)
 *   void a(org.cybergarage.d.b.c l)  add a listener, told (l.a()) when a search reply added or
 *                             refreshed a device
 *   void e()                  start: open a UDP socket and a thread that receives search replies
 *   void a(String target)     send an SSDP M-SEARCH for target to 239.255.255.250:1900 (MX 1)
 *   void f()                  stop: close the socket, which ends the thread
 *   g a()                     the current device list (a snapshot)
 * For each unicast "HTTP/1.1 200" reply with a LOCATION header the receive thread fetches the
 * device description there (HttpURLConnection, 3 s timeouts), reads the root device's
 * friendlyName, UDN, modelName, modelDescription and manufacturer, keeps one device per location
 * (a new reply refreshes it) and tells the listeners.
 */
package org.cybergarage.d;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class e_2 {

    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final int HTTP_TIMEOUT_MS = 3000;

    private final List<org.cybergarage.d.b.c> listeners = new CopyOnWriteArrayList<>();
    /**
     * Entries here are never removed, unlike CyberLink's ControlPoint, which drops devices whose
     * lease expires or that announce byebye. A device stays in the list until the control point
     * itself is discarded.
     */
    private final Map<String, f> devices = new LinkedHashMap<>();
    private volatile MulticastSocket socket;
    private volatile boolean running;

    public e_2(char unused) {
    }

    /** Adds a listener told about each added or refreshed device. */
    public void a(org.cybergarage.d.b.c listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Starts: opens the SSDP socket and the receive thread. Does nothing when already started. */
    public synchronized void e() {
        // Unlike CyberLink's ControlPoint, whose start also sends a root-device search and listens
        // for multicast NOTIFY announcements, this stub only opens a socket on a free port that
        // joins no group. Devices therefore appear only after a(String) sends a search and a reply
        // arrives.
        if (running) {
            return;
        }
        try {
            MulticastSocket s = new MulticastSocket(0);
            s.setTimeToLive(4);
            socket = s;
            running = true;
            Thread t = new Thread(() -> receive(s), "ssdp-control-point");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            socket = null;
            running = false;
        }
    }

    /** Sends an M-SEARCH for target. Does nothing when not started. */
    public void a(String target) {
        MulticastSocket s = socket;
        if (s == null || !running) {
            return;
        }
        String msg = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 1\r\n"
                + "ST: " + target + "\r\n"
                + "\r\n";
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        try {
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT));
        } catch (IOException | RuntimeException e) {
            // a closed socket or an unreachable network: this search is lost
        }
    }

    /** Stops: closes the socket, which ends the receive thread. */
    public synchronized void f() {
        running = false;
        MulticastSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    /** The devices found so far. */
    public g a() {
        synchronized (devices) {
            return new g(new ArrayList<>(devices.values()));
        }
    }

    private void receive(MulticastSocket s) {
        byte[] buf = new byte[8192];
        while (running && !s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (IOException e) {
                break;
            }
            String location = locationOf(new String(p.getData(), p.getOffset(), p.getLength(),
                    StandardCharsets.UTF_8));
            if (location == null) {
                continue;
            }
            f device = describe(location);
            if (device == null || !running) {
                continue;
            }
            synchronized (devices) {
                devices.put(location, device);
            }
            for (org.cybergarage.d.b.c l : listeners) {
                try {
                    l.a();
                } catch (RuntimeException e) {
                    // a failing listener must not end the receive thread
                }
            }
        }
    }

    /** LOCATION of a search reply ("HTTP/1.x 200 ..."), or null for anything else. */
    private static String locationOf(String packet) {
        String[] lines = packet.split("\r?\n");
        if (lines.length == 0) {
            return null;
        }
        String[] status = lines[0].trim().split("\\s+");
        if (status.length < 2 || !status[0].startsWith("HTTP/1.") || !status[1].equals("200")) {
            return null;
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("location")) {
                String value = lines[i].substring(colon + 1).trim();
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /** Fetches and reads the description at location; null when that fails. */
    private static f describe(String location) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(location).openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT_MS);
            conn.setReadTimeout(HTTP_TIMEOUT_MS);
            conn.setUseCaches(false);
            if (conn.getResponseCode() != 200) {
                return null;
            }
            byte[] xml;
            try (InputStream in = conn.getInputStream()) {
                xml = in.readAllBytes();
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setExpandEntityReferences(false);
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
                // parser without that feature
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(null);
            Document doc = db.parse(new ByteArrayInputStream(xml));
            NodeList found = doc.getElementsByTagNameNS("*", "device");
            if (found.getLength() == 0) {
                return null;
            }
            Element root = (Element) found.item(0); // document order: the root device comes first
            return new f(location, child(root, "friendlyName"), child(root, "UDN"),
                    child(root, "modelName"), child(root, "modelDescription"),
                    child(root, "manufacturer"));
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Text of the direct child element with that local name, or null. */
    private static String child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                if (name.equals(local)) {
                    return n.getTextContent();
                }
            }
        }
        return null;
    }
}
