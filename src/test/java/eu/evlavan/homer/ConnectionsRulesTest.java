/*
 * Checks how connections are stored and discovered, on a simulated device joined to "HomeWiFi".
 * ConnectionStore inserts, updates and merges rows that share a device UUID. The proxy row, keyed
 * by UUID, follows those rows. A hand-built version-1 database gains the later columns without
 * losing its data. WifiDiscovery folds found and lost servers into one reported list. Each test
 * makes its own ConnectionStore over the app's database, and row() opens a fresh store for every
 * read. tearDown stops the WifiDiscovery singleton before closing the device, because INSTANCE is
 * static and outlives each test.
 */
package eu.evlavan.homer;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import eu.evlavan.homer.connection.ProxyProfile;
import eu.evlavan.homer.discovery.WifiDiscovery;
import eu.evlavan.homer.types.ConnectionMode;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import robohost.Device;

/** The rules the connection jobs rest on: ConnectionStore, DatabaseHelper's upgrade, WifiDiscovery's list. */
@RunWith(HomerTestRunner.class)
public class ConnectionsRulesTest {
    /**
     * Supplies the Application and the simulated network; closeAll in tearDown releases what it
     * opened.
     */
    Device device = new Device();
    Application app;

    @Before public void setUp() { app = device.app(); device.wifi("HomeWiFi"); }
    @After public void tearDown() { WifiDiscovery.INSTANCE.stop(); device.closeAll(); }

    /**
     * Builds an unsaved Connection whose id stays at its default until save or insert assigns one,
     * as the a.id > 0 check relies on.
     */
    static Connection conn(String label, String lan, String wan, String uuid) {
        Connection c = new Connection();
        c.label = label;
        c.lanAddress = lan;
        c.wanAddress = wan;
        c.password = "pw";
        c.deviceUUID = uuid;
        return c;
    }

    static ProxyProfile proxy(String alias) {
        ProxyProfile p = new ProxyProfile();
        p.alias = alias;
        return p;
    }

    String row(long id) {
        Connection c = new ConnectionStore(app).findById(id);
        return c.label + "|" + c.lanAddress + "|" + c.wanAddress + "|" + c.remoteAccessMode + "|" + c.color;
    }

    /**
     * Walks one UUID, "u1", through a save, an update and two merges, and ends with a single
     * stored row.
     */
    @Test public void storeInsertsUpdatesAndMergesByUuid() {
        ConnectionStore store = new ConnectionStore(app);
        Connection a = conn("A", "10.0.0.1", "a.example", "u1");
        a.remoteAccessMode = ConnectionMode.CLOUD;
        store.save(a); // unknown UUID: a new row
        // The UUID is unknown, so save inserts and writes the new row id back into a.
        assertTrue(a.id > 0);
        a.label = "A2";
        a.color = 3;
        store.update(a);
        assertEquals("A2|10.0.0.1|a.example|CLOUD|3", row(a.id));

        Connection stray = conn("S", "", "", "u9"); // a UUID not stored: update writes nothing
        // It has a's id but UUID "u9"; the unchanged row shows that the id alone does not select
        // the row.
        stray.id = a.id;
        store.update(stray);
        assertEquals("A2|10.0.0.1|a.example|CLOUD|3", row(a.id));

        Connection lan = conn("Found", "10.0.0.2", "", "u1"); // answered on the LAN: both addresses, DISABLED keeps the mode
        // addressType 1 marks a LAN answer. The merge keeps the stored label "A2" and colour 3
        // rather than "Found", and takes the empty WAN address.
        lan.addressType = 1;
        store.save(lan);
        assertEquals("A2|10.0.0.2||CLOUD|3", row(a.id));

        Connection wan = conn("Cloud", "10.9.9.9", "c.example", "u1"); // otherwise the WAN address and mode only
        wan.remoteAccessMode = ConnectionMode.WAN;
        store.setCurrent(store.findById(a.id));
        store.save(wan);
        store.close(); // writes the current connection: the merged fields stay
        assertEquals("A2|10.0.0.2|c.example|WAN|3", row(a.id));
        // All three saves carried "u1", so the table holds one connection.
        assertEquals(1, new ConnectionStore(app).getConnections().size());
    }

    /**
     * a and b share "u1" and c has "u2". b never gets a proxy of its own, so any proxy it shows
     * comes from the row written through a.
     */
    @Test public void proxyRowIsSharedByUuidAndGoesWithTheLastConnection() {
        ConnectionStore store = new ConnectionStore(app);
        Connection a = conn("A", "", "", "u1"), b = conn("B", "", "", "u1"), c = conn("C", "", "", "u2");
        store.insert(a);
        store.insert(b);
        store.insert(c);
        a.proxy = proxy("first");
        store.insertProxy(a);
        a.proxy = proxy("second"); // replaces the row
        store.insertProxy(a);
        // c has no proxy row yet, so the null read for c shows updateProxy does not create one.
        c.proxy = proxy("none");   // update never inserts
        store.updateProxy(c);
        store.reload();
        assertEquals("second", store.findById(b.id).proxy.alias);
        assertNull(store.findById(c.id).proxy);

        // b still carries "u1", so deleting a must leave the shared proxy row in place.
        store.delete(store.findById(a.id));
        store.reload();
        assertEquals("second", store.findById(b.id).proxy.alias);
        // b is the last "u1" connection. Its delete takes the proxy row with it, which is why the
        // new "u1" connection D reads no proxy.
        store.delete(store.findById(b.id));
        Connection again = conn("D", "", "", "u1");
        store.insert(again);
        store.reload();
        assertNull(store.findById(again.id).proxy);
        // c and D are what remain.
        assertEquals(2, store.getConnections().size());
    }

    @Test public void databaseFromVersionOneIsUpgradedKeepingItsRows() {
        // The file must have the name the store opens, so that the upgrade runs on these rows.
        File file = app.getDatabasePath("homer.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version-1 schema has `name` where the newer one has a label. It has no UUID, mode,
        // Wi-Fi, auto-connect, favourites-flag or proxy columns.
        db.execSQL("CREATE TABLE `connections`(`id` INTEGER PRIMARY KEY, `name` TEXT, `lanAddress` TEXT, `wanAddress` TEXT, `password` TEXT,"
                + " `color` INTEGER, `lastConnection` INTEGER, `favpanels` TEXT, `upnpEnabled` INTEGER, `lastPanelId` TEXT, `homerVersion` TEXT)");
        db.execSQL("CREATE TABLE `resources`(`version` TEXT, `currentCount` INTEGER, `completed` INTEGER)");
        db.execSQL("INSERT INTO `connections` VALUES (5, 'Old', '10.0.0.1', 'old.example', 'secret', 2, 99, 'p1,p2', 1, 'p1', '1.0')");
        // Stores the schema version that the next open starts the upgrade from.
        db.setVersion(1);
        db.close();

        ConnectionStore store = new ConnectionStore(app);
        Connection c = store.findById(5);
        // Old `name` becomes label, `lastConnection` 99 becomes lastSeen, and `upnpEnabled` 1
        // becomes true. String.join prints "null" for a null element, so the empty slots show that
        // the new text columns read back as empty strings. The numeric and boolean columns read
        // back as 0, false and DISABLED.
        assertEquals("Old|10.0.0.1|old.example|secret|2|99|p1,p2|true|p1|1.0||0||false|DISABLED|",
                String.join("|", c.label, c.lanAddress, c.wanAddress, c.password, "" + c.color, "" + c.lastSeen, c.joinFavorites(), "" + c.upnpEnabled,
                        c.lastPanelId, c.homerVersion, c.deviceUUID, "" + c.projectVersion, c.associatedWiFi, "" + c.autoConnect, "" + c.remoteAccessMode, c.resourcesVersion));
        c.deviceUUID = "u1"; c.projectVersion = 4; c.associatedWiFi = "HomeWiFi"; c.autoConnect = true; c.workWithFavorites = true; c.remoteAccessMode = ConnectionMode.WAN;
        c.proxySupport = true; c.resourcesVersion = "1"; c.proxy = proxy("alias");
        // Writing every new column, then reading id 5 through a fresh store, shows that the
        // upgraded table holds them all.
        store.update(c);
        store.insertProxy(c);
        Connection r = new ConnectionStore(app).findById(5);
        assertEquals("u1|4|HomeWiFi|true|true|WAN|true|1|alias", String.join("|", r.deviceUUID, "" + r.projectVersion, r.associatedWiFi, "" + r.autoConnect,
                "" + r.workWithFavorites, "" + r.remoteAccessMode, "" + r.proxySupport, r.resourcesVersion, r.proxy.alias));
    }

    /**
     * A discovered server at a fixed LAN address; mdns records whether mDNS reported it.
     */
    static Connection found(String label, String uuid, boolean mdns) {
        Connection c = conn(label, "10.0.0.7", "", uuid);
        c.foundByMdns = mdns;
        return c;
    }

    /**
     * Feeds WifiDiscovery by hand and through a real JmDNS announcement, then checks the first
     * list it reports. "u1" must appear once, as its mDNS entry. The MAC-shaped labels of "u2" and
     * "u3" are skipped whatever their separator or letter case. The entry with no UUID, and "u4",
     * which was lost after being found, must be absent. The plain-named "Cellar" announced over
     * JmDNS must be kept.
     */
    @Test public void discoveryKeepsOneEntryPerServerAndSkipsMacLabels() throws Exception {
        ArrayList<ArrayList> results = new ArrayList<>();
        WifiDiscovery d = WifiDiscovery.INSTANCE;
        // another server on the network whose friendly name is plain, without "WiHome [...]"
        JmDNS other = JmDNS.create(InetAddress.getByAddress("other-server", new byte[4]), "other-server");
        other.registerService(ServiceInfo.create("_wiho._tcp.local.", "Cellar", 9444, 0, 0, Map.of("IP", "10.0.0.8", "UUID", "u6", "friendlyName", "Cellar")));
        // Every list WifiDiscovery reports is appended to results through the method reference.
        d.start(results::add, app, null);
        d.onDeviceFound(found("Hall", "u1", false));
        d.onDeviceFound(found("Hall again", "u1", true));  // the same server seen by mDNS too
        d.onDeviceFound(found("00:1A:2b:3C:4d:5E", "u2", false));
        d.onDeviceFound(found("00-1a-2b-3c-4d-5f", "u3", false));
        d.onDeviceFound(found("No id", "", false));
        d.onDeviceFound(found("Gone", "u4", false));
        d.onDeviceLost(found("Gone", "u4", false));
        d.onDeviceFound(found("Attic", "u5", false));
        // Blocks until a first list arrives or 20000 ms pass; only results.get(0) is examined.
        assertTrue(device.waitFor(() -> !results.isEmpty(), 20000));
        other.close();
        StringBuilder sb = new StringBuilder();
        for (Object o : results.get(0)) {
            Connection c = (Connection) o;
            // Only the UUIDs this test supplied, all starting with "u", count; any other entry in
            // the list is ignored.
            if (c.deviceUUID.startsWith("u")) sb.append(c.label).append(c.foundByMdns ? "(mdns) " : " ");
        }
        assertEquals("Hall(mdns) Attic Cellar(mdns) ", sb.toString());
    }
}
