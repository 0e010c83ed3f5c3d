package eu.evlavan.homer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import eu.evlavan.homer.connection.ProxyProfile;
import eu.evlavan.homer.types.ConnectionMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import robohost.Device;
import standin.Hosts;

/** The connection list, the editor, discovery, boot start and the database, as a person uses them. */
@RunWith(HomerTestRunner.class)
@Config(qualifiers = "h1000dp") // the editor's nine rows all on screen
public class ConnectionsJobsTest {
    Hosts hosts;
    Device device = new Device();

    @Before public void setUp() throws Exception { hosts = Hosts.get(); device.wifi("HomeWiFi"); }
    @After public void tearDown() { device.closeAll(); }

    Connection stored(String label, String lan, String wan) {
        Connection c = new Connection();
        c.label = label;
        c.lanAddress = lan;
        c.wanAddress = wan;
        c.password = "homer123";
        c.deviceUUID = hosts.home.getUuid();
        new ConnectionStore(device.app()).insert(c);
        return c;
    }

    Connection only() {
        ConnectionStore store = new ConnectionStore(device.app());
        assertEquals(1, store.getConnections().size());
        return (Connection) store.getConnections().get(0);
    }

    String message() {
        return String.valueOf(shadowOf((AlertDialog) device.dialog()).getMessage());
    }

    String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    void field(String row, String value) {
        device.click(row);
        device.type("dialoganswer", value);
        device.button("positive");
    }

    void editor() {
        device.start(ConnectionListActivity.class, null);
        device.click("Add new connection");
        device.item(0);
        assertTrue(device.top() instanceof ConnectionEditActivity);
    }

    /** The panels are open on the connection of that name (its status line). */
    void panelsOf(String label) {
        assertTrue(device.waitFor(() -> device.top() instanceof PanelsActivity && !device.findAll(label + "  (LAN)").isEmpty(), 10000));
    }

    void find() {
        device.click("Find on Wi-Fi");
        assertTrue(device.dialog() instanceof ProgressDialog);
        assertTrue(device.waitFor(() -> !(device.dialog() instanceof ProgressDialog), 20000));
    }

    @Test public void listShowsConnectionsThenAddFindSettingsAndVersion() throws Exception {
        Connection c = stored("Home", "192.168.1.5", "home.example:443");
        c.color = 2;
        new ConnectionStore(device.app()).update(c);
        device.start(ConnectionListActivity.class, null);
        assertEquals("Home", text("connectionName"));
        assertEquals("192.168.1.5 / home.example:443", text("connectionDescription"));
        assertEquals(ColorPalette.colorValues[2], ((ColorDrawable) device.find("connectionColor").getBackground()).getColor());
        for (String row : new String[] {"Add new connection", "Find on Wi-Fi", "Settings"}) device.find(row);
        PackageInfo p = device.app().getPackageManager().getPackageInfo(device.app().getPackageName(), 0);
        assertEquals("v" + p.versionName + " (build " + p.versionCode + ")", text("footerText"));
    }

    @Test public void menuOpensPanelsOfTheConnection() {
        stored("Home", hosts.home.getAddress(), "");
        new ConnectionStore(device.app()).setCurrent(stored("Other", hosts.home.getAddress(), "")); // the most recent one
        device.start(ConnectionListActivity.class, null);
        device.click("Home");
        device.item(0);
        panelsOf("Home");
    }

    @Test public void menuOpensServerSettings() {
        Connection c = stored("Home", hosts.home.getAddress(), "");
        device.start(ConnectionListActivity.class, null);
        device.click("Home");
        device.item(1);
        assertTrue(device.top() instanceof ServerConfigurationActivity);
        assertEquals(c.id, device.top().getIntent().getLongExtra("connectionId", -1));
    }

    @Test public void menuRemovesAfterConfirmationWithItsProxyRow() {
        Connection c = stored("Home", hosts.home.getAddress(), "");
        c.proxy = new ProxyProfile();
        new ConnectionStore(device.app()).insertProxy(c);
        device.start(ConnectionListActivity.class, null);
        device.click("Home");
        device.item(2);
        assertEquals("Remove this connection?", shadowOf(device.dialog()).getTitle());
        device.button("positive");
        assertTrue(device.findAll("Home").isEmpty());
        assertTrue(ShadowToast.showedToast("Connection removed"));
        stored("Again", "", "");
        assertNull(only().proxy);
    }

    @Test public void addOffersTheCloudList() {
        device.start(ConnectionListActivity.class, null);
        device.click("Add new connection");
        device.item(1);
        assertTrue(device.top() instanceof ServerCloudListActivity);
    }

    @Test public void manualConnectionIsTestedSavedAndItsPanelsOpen() {
        editor();
        field("LAN address", hosts.home.getAddress());
        field("WAN address", "home.example:443");
        field("Password", "homer123");
        device.click("Colour");
        device.button("positive"); // kept as it was
        assertTrue(device.find("Orange").isShown());
        device.click("Colour");
        device.item(4);
        device.button("positive");
        device.click("Wi-Fi network");
        device.button("neutral");
        device.item(0);
        device.click("Connect automatically on this Wi-Fi");
        device.click("Connect");
        assertTrue(device.waitFor(() -> device.findAll("Home Server").size() == 1, 10000));
        field("Name", "My home");
        device.click("Save");
        panelsOf("My home");
        Connection c = only();
        assertEquals("My home|" + hosts.home.getAddress() + "|home.example:443|homer123|4|HomeWiFi|true|WAN|" + hosts.home.getUuid(),
                c.label + "|" + c.lanAddress + "|" + c.wanAddress + "|" + c.password + "|" + c.color + "|" + c.associatedWiFi + "|" + c.autoConnect + "|" + c.remoteAccessMode + "|" + c.deviceUUID);
    }

    @Test public void savingAKnownServerUpdatesTheStoredConnection() {
        stored("Old", "10.0.0.9", "");
        editor();
        field("LAN address", hosts.home.getAddress());
        device.click("Save");
        assertTrue(device.waitFor(() -> device.dialog() != null && message().equals("The connection Home Server has been updated."), 10000));
        device.button("positive");
        panelsOf("Old");
        assertEquals(hosts.home.getAddress(), only().lanAddress);
    }

    @Test public void wrongPasswordIsAskedAgain() {
        editor();
        field("LAN address", hosts.home.getAddress());
        field("Password", "nope");
        device.click("Save");
        assertTrue(device.waitFor(() -> !device.findAll("passwordText").isEmpty(), 10000));
        assertTrue(ShadowToast.showedToast("Wrong password"));
        assertTrue(new ConnectionStore(device.app()).getConnections().isEmpty());
        device.type("passwordText", "homer123");
        device.button("positive");
        panelsOf("Home Server");
        assertEquals("homer123", only().password);
    }

    @Test public void passwordTypedBeforeTheScreenTurnsIsUsed() {
        editor();
        field("LAN address", hosts.home.getAddress());
        field("Password", "nope");
        Bundle state = new Bundle();
        ((ConnectionEditActivity) device.top()).onSaveInstanceState(state);
        ConnectionEditActivity turned = Robolectric.buildActivity(ConnectionEditActivity.class).setup(state).get();
        View save = new View(turned);
        save.setTag(8);
        turned.onClick(save);
        assertTrue(device.waitFor(() -> ShadowToast.showedToast("Wrong password"), 10000));
    }

    @Test public void noServerAtTheAddress() {
        editor();
        field("LAN address", "127.0.0.1:1");
        device.click("Connect");
        assertTrue(device.waitFor(() -> device.dialog() instanceof AlertDialog && message().equals("The server was not found."), 10000));
    }

    @Test public void emptyAddressIsRefused() {
        editor();
        device.click("Save");
        assertTrue(device.waitFor(() -> device.dialog() instanceof AlertDialog
                && message().equals("The server could not be reached. Check its address and password."), 10000));
        assertTrue(new ConnectionStore(device.app()).getConnections().isEmpty());
        assertTrue(device.top() instanceof ConnectionEditActivity);
    }

    @Test public void findListsTheServerAndStoresItWithItsPassword() {
        device.start(ConnectionListActivity.class, null);
        find();
        assertEquals("Select a home server", shadowOf(device.dialog()).getTitle());
        device.item(0);
        device.type("passwordText", "homer123");
        device.button("positive");
        panelsOf("Home Server");
        Connection c = only();
        assertEquals("Home Server|" + hosts.home.getAddress() + "|homer123|" + hosts.home.getUuid(), c.label + "|" + c.lanAddress + "|" + c.password + "|" + c.deviceUUID);
    }

    @Test public void findUpdatesAKnownServer() {
        stored("Old", "10.0.0.9", "");
        device.start(ConnectionListActivity.class, null);
        find();
        device.item(0);
        device.type("passwordText", "homer123");
        device.button("positive");
        assertTrue(device.waitFor(() -> device.dialog() != null && message().equals("The connection Home Server has been updated."), 10000));
        device.button("positive");
        panelsOf("Old");
        assertEquals(hosts.home.getAddress(), only().lanAddress);
    }

    @Test public void findWithNothingOnTheNetwork() throws Exception {
        hosts.home.unannounce();
        try {
            device.start(ConnectionListActivity.class, null);
            find();
            assertTrue(ShadowToast.showedToast("The UPnP search failed"));
            assertNull(device.dialog());
        } finally {
            hosts.home.announce();
        }
    }

    @Test public void findWithoutWifi() {
        device.noWifi(true);
        device.start(ConnectionListActivity.class, null);
        device.click("Find on Wi-Fi");
        assertEquals("Wi-Fi is not available.", message());
    }

    @Test public void settingsRowOpensUserSettings() {
        device.start(ConnectionListActivity.class, null);
        device.click("Settings");
        assertTrue(device.top() instanceof UserSettingsActivity);
    }

    void autostart(boolean on) {
        for (Object o : SettingsProvider.getInstance(device.app()).getItems()) {
            if (((SettingItem) o).getKey().equals("autostart")) ((SettingItem) o).setBoolValue(on);
        }
    }

    @Test public void bootOpensPanelsOnlyWithAutostart() {
        try {
            autostart(false);
            device.boot();
            assertNull(device.top());
            autostart(true);
            device.boot();
            assertTrue(device.top() instanceof PanelsActivity);
        } finally {
            autostart(false);
        }
    }

    @Test public void databaseKeepsEveryField() {
        Connection c = new Connection();
        c.label = "Home"; c.lanAddress = "192.168.1.5"; c.wanAddress = "home.example"; c.password = "secret";
        c.color = 7; c.upnpEnabled = true; c.lastPanelId = "panel2"; c.homerVersion = "1.2.3"; c.deviceUUID = "uuid-1";
        c.projectVersion = 12; c.associatedWiFi = "HomeWiFi"; c.autoConnect = true; c.workWithFavorites = true; c.remoteAccessMode = ConnectionMode.CLOUD;
        c.proxySupport = true; c.resourcesVersion = "1.10"; c.addFavorite("panel1"); c.addFavorite("panel3");
        c.proxy = new ProxyProfile();
        c.proxy.vpnIp = "10.8.0.1"; c.proxy.primaryIp = "relay1"; c.proxy.primaryPort = 1080; c.proxy.secondaryIp = "relay2";
        c.proxy.secondaryPort = 1081; c.proxy.login = "me@example.com"; c.proxy.password = "pw"; c.proxy.alias = "alias";
        ConnectionStore store = new ConnectionStore(device.app());
        store.insert(c);
        store.insertProxy(c);
        store.setCurrent(c);
        assertTrue(device.app().getDatabasePath("homer.db").exists());
        Connection r = new ConnectionStore(device.app()).findById(c.id);
        assertEquals(fields(c), fields(r));
        assertEquals(c.lastSeen, r.lastSeen);
    }

    static String fields(Connection c) {
        ProxyProfile p = c.proxy;
        return String.join("|", c.label, c.lanAddress, c.wanAddress, c.password, "" + c.color, "" + c.upnpEnabled, c.lastPanelId, c.homerVersion,
                c.deviceUUID, "" + c.projectVersion, c.associatedWiFi, "" + c.autoConnect, "" + c.workWithFavorites, "" + c.remoteAccessMode, "" + c.proxySupport, c.resourcesVersion, c.joinFavorites(),
                p.vpnIp, p.primaryIp, "" + p.primaryPort, p.secondaryIp, "" + p.secondaryPort, p.login, p.password, p.alias);
    }
}
