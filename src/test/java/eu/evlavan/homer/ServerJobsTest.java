/*
 * Drives the app's connection settings, LAN settings, LAN password screen, remote-access mode and
 * user settings through a simulated Device talking to the Hosts servers. Each test then checks
 * what the screen shows and what was persisted: the ConnectionStore row, the "UserSettings"
 * preferences or the home server's request log. Helpers store(), configure() and setting() prepare
 * state directly so a test starts on the screen it needs, and stored(), dialogItems(), text() and
 * panelRequests() read results back. ServerRulesTest reuses these helpers through its own
 * instance, so setUp and tearDown must stay callable by hand.
 */
package eu.evlavan.homer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.evlavan.homer.connection.ApiClient;
import eu.evlavan.homer.connection.ProxyProfile;
import eu.evlavan.homer.types.ConnectionMode;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import robohost.Device;
import standin.Hosts;

/** Server configuration, LAN settings, LAN password screen, cloud mode, user settings. */
@RunWith(HomerTestRunner.class)
public class ServerJobsTest {
    /**
     * Shared servers from Hosts.get(); tests change home-server state such as its password, so
     * tearDown has to put it back.
     */
    Hosts hosts;
    /**
     * A fresh Device for each test instance, which JUnit creates once per test method.
     */
    Device device = new Device();

    @Before public void setUp() throws Exception {
        hosts = Hosts.get();
        // Every test starts on Wi-Fi; tests that need mobile data or no network switch it with
        // noWifi().
        device.wifi("HomeWiFi");
    }

    @After public void tearDown() throws Exception {
        device.closeAll();
        // Restores the password that every store(..., "homer123", ...) call relies on, because
        // lanSettingsAreSavedAndUsedByThePanels gives the server a random one.
        hosts.home.setPassword("homer123");
    }

    /** A stored connection to the home server (LAN address, server password), as the editor stores it. */
    Connection store(String label, String lan, String password, boolean proxySupport, ProxyProfile profile) {
        // Binds the connection to the home server's own UUID, so it matches the server at the LAN
        // address.
        return store(label, lan, password, proxySupport, profile, hosts.home.getUuid());
    }

    /**
     * This overload lets a test tie the connection to a UUID it registered with the cloud instead
     * of the home server's UUID.
     */
    Connection store(String label, String lan, String password, boolean proxySupport, ProxyProfile profile, String uuid) {
        Connection c = new Connection();
        c.label = label;
        c.lanAddress = lan;
        c.password = password;
        c.deviceUUID = uuid;
        c.proxySupport = proxySupport;
        c.proxy = profile;
        ConnectionStore s = new ConnectionStore(device.app());
        // Callers later reload the row by c.id, through stored(), configure() and panels().
        s.insert(c);
        // The proxy profile is written separately from the connection. With no profile it is
        // deleted, so nothing stored earlier under the same UUID is left attached to this
        // connection.
        if (profile != null) s.insertProxy(c);
        else s.deleteProxy(c); // proxies are kept by UUID
        return c;
    }

    Connection stored(Connection c) {
        // A new store instance reads back what was persisted, not the in-memory object the test
        // still holds.
        return new ConnectionStore(device.app()).findById(c.id);
    }

    ServerConfigurationActivity configure(Connection c) {
        // Opens the configuration screen directly with the "connectionId" extra, skipping the
        // connection list.
        Intent i = new Intent(device.app(), ServerConfigurationActivity.class).putExtra("connectionId", c.id);
        return (ServerConfigurationActivity) device.start(ServerConfigurationActivity.class, i);
    }

    List<String> dialogItems() {
        // Assumes the front dialog is an AlertDialog with a list; the cast fails for any other
        // dialog.
        android.widget.ListAdapter a = ((AlertDialog) device.dialog()).getListView().getAdapter();
        String[] out = new String[a.getCount()];
        // Each adapter item is compared as its text, so a one-row remote-access list gives ["WAN
        // address"].
        for (int i = 0; i < out.length; i++) out[i] = String.valueOf(a.getItem(i));
        return Arrays.asList(out);
    }

    String text(String target) {
        // Target is whatever Device.find accepts, an id name such as "connectionName" or
        // "itemValue#1".
        return ((TextView) device.find(target)).getText().toString();
    }

    int panelRequests(String part) {
        int n = 0;
        // Substring match over the whole request log, so every request carrying, say,
        // "user=tablet-2" counts.
        for (String r : hosts.home.getRequestLog()) if (r.contains(part)) n++;
        return n;
    }

    @Test public void serverConfigurationFromTheConnectionList() {
        Connection c = store("Home", hosts.home.getAddress(), "homer123", false, null);
        device.start(ConnectionListActivity.class, null);
        device.click("Home");
        device.item(1); // the connection's menu: Settings
        assertNotNull(device.top(ServerConfigurationActivity.class));
        device.item(6); // remote access: without ProxySupport only WAN is offered
        assertEquals(Arrays.asList("WAN address"), dialogItems());
        // Row 0 of the one-item list picks WAN mode; the address itself is entered through the
        // next dialog.
        device.item(0);
        device.item(7);
        device.type("dialoganswer", "wan.example:8443");
        device.button("positive");
        device.click("Name");
        // An empty name is rejected with a toast and leaves the old label, which the later "Villa"
        // entry then replaces.
        device.type("dialoganswer", "");
        device.button("positive");
        assertEquals(Arrays.asList("The name is not valid"), device.newToasts());
        device.click("Name");
        device.type("dialoganswer", "Villa");
        device.button("positive");
        device.click("Colour");
        // Colour row 2, which is stored as color 2 below.
        device.item(2);
        device.button("positive");
        // Opens the LAN settings screen only to check it is reachable; the two backs return to the
        // connection list.
        device.item(4);
        assertNotNull(device.top(ServerLanSettingActivity.class));
        device.back();
        device.back();
        assertEquals("Villa", text("connectionName"));
        // The list row shows the LAN address and the WAN address joined by " / ".
        assertEquals(hosts.home.getAddress() + " / wan.example:8443", text("connectionDescription"));
        Connection s = stored(c);
        assertEquals("Villa", s.label);
        assertEquals(2, s.color);
        assertEquals(ConnectionMode.WAN, s.remoteAccessMode);
        assertEquals("wan.example:8443", s.wanAddress);
    }

    @Test public void lanSettingsAreSavedAndUsedByThePanels() {
        // A unique password per run, so a panel request carrying it proves the edited value was
        // saved and then used.
        String password = "pw-" + System.nanoTime(); // the server's new password
        hosts.home.setPassword(password);
        // Both the stored LAN address (port 1) and the stored password are wrong, so the panels
        // can only load if the edits below were saved.
        Connection c = store("Home", "127.0.0.1:1", "homer123", false, null);
        device.start(ConnectionListActivity.class, null);
        device.click("Home");
        device.item(1);
        device.click("Configure local access");
        device.click("LAN address");
        device.type("dialoganswer", hosts.home.getAddress());
        device.button("positive");
        device.click("Password");
        device.type("dialoganswer", password);
        // The keyboard's Done action confirms the dialog in place of the positive button.
        device.done("dialoganswer");
        device.click("Wi-Fi network");
        // noWifi(false) leaves the device with no network at all, so the network picker refuses
        // with a toast.
        device.noWifi(false);
        device.button("neutral");
        assertEquals(Arrays.asList("Wi-Fi is not enabled"), device.newToasts());
        device.wifi("HomeWiFi");
        device.click("Wi-Fi network");
        device.button("neutral");
        // The picker offers the SSID the device is connected to, here the one set again just
        // above.
        assertEquals(Arrays.asList("HomeWiFi"), dialogItems());
        device.item(0);
        device.click("Connect automatically on this Wi-Fi");
        device.item(5); // Save
        assertNotNull(device.top(ServerConfigurationActivity.class));
        Connection s = stored(c);
        assertEquals(hosts.home.getAddress(), s.lanAddress);
        assertEquals(password, s.password);
        assertEquals("HomeWiFi", s.associatedWiFi);
        assertTrue(s.autoConnect);
        device.back();
        device.click("Home");
        device.item(0); // Open panels
        // The request's query shows both the new password and that the LAN route was taken;
        // loading may take a while, hence the 15 s wait.
        assertTrue(device.waitFor(() -> panelRequests("/api/allpanels?password=" + password + "&address=LAN") > 0, 15000));
    }

    @Test public void lanPasswordChangeScreen() {
        Connection c = store("Home", hosts.home.getAddress(), "homer123", false, null);
        device.start(ServerLanPasswordChangeActivity.class,
                new Intent(device.app(), ServerLanPasswordChangeActivity.class).putExtra("connectionId", c.id));
        assertEquals("Home", text("serverConfigurationHeader"));
        device.click("New password");
        device.type("dialoganswer", "new-pass");
        device.button("positive");
        device.click("Repeat password");
        device.type("dialoganswer", "new-pass");
        device.button("positive");
        // The entered password is shown masked, not in clear.
        assertEquals("*****", text("itemValue#1"));
        device.click("Change");
        assertEquals(Arrays.asList("This is currently unavailable"), device.newToasts());
        // The Change action saves nothing: the stored password is still the original one.
        assertEquals("homer123", stored(c).password);
    }

    @Test public void cloudModeWithoutProfileChecksTheServerOverLan() {
        // ProxySupport without a proxy profile, so cloud mode is offered as registration.
        Connection c = store("Home", hosts.home.getAddress(), "homer123", true, null);
        configure(c);
        device.item(6);
        assertEquals(Arrays.asList("Register with the cloud", "WAN address"), dialogItems());
        device.item(0);
        assertTrue(device.waitFor(() -> device.top(ServerCloudSettingActivity.class) != null, 10000)); // reached over LAN
    }

    @Test public void cloudModeWithProfileChecksTheCloudLogin() throws Exception {
        // Unique email and UUID per run, so accounts and registrations from earlier runs on the
        // shared cloud host cannot clash.
        String email = "s6-" + System.nanoTime() + "@example.com", uuid = "s6-" + System.nanoTime();
        hosts.cloud.addAccount(email, "Secret-123", true);
        ApiClient api = new ApiClient(device.app());
        // A result of 0 is the success both login and registerServer are expected to return here.
        assertEquals(0, api.login(email, "Secret-123"));
        assertEquals(0, api.registerServer("Home", uuid, api.getAccount().id, "127.0.0.1"));
        ProxyProfile p = new ProxyProfile();
        p.login = email;
        p.password = "Secret-123";
        // The connection uses the registered UUID so the cloud check can find the server.
        Connection c = store("Home", hosts.home.getAddress(), "homer123", true, p, uuid);
        configure(c);
        device.item(6);
        assertEquals(Arrays.asList("Cloud", "WAN address"), dialogItems());
        device.item(0);
        // The mode is switched only after the cloud check finishes in the background, so the store
        // is polled for up to 15 s.
        assertTrue(device.waitFor(() -> stored(c).remoteAccessMode == ConnectionMode.CLOUD, 15000));
        assertEquals("127.0.0.1", stored(c).proxy.primaryIp);
        // Lets the screen refresh before its description is read.
        device.pump(300);
        assertTrue(device.describe().contains("Cloud | " + email));
    }

    @Test public void userSettingsAreShownToggledAndStored() {
        device.start(ConnectionListActivity.class, null);
        device.click("Settings");
        String screen = device.describe();
        for (String row : new String[] {"Sounds", "Vibrate", "Keep screen on", "Wi-Fi only", "Refresh interval",
                "Ask for password", "Start at boot", "User ID", "Full screen"}) {
            assertTrue(row, screen.contains(row));
        }
        // Mode 0 is Context.MODE_PRIVATE; this is the same file SettingsProvider writes.
        SharedPreferences sp = device.app().getSharedPreferences("UserSettings", 0);
        device.click("Wi-Fi only");
        // One click flips each boolean: wifiOnly goes from its default false to true,
        // playingSounds from its default true to false.
        assertTrue(sp.getBoolean("wifiOnly", false));
        device.click("Sounds");
        assertFalse(sp.getBoolean("playingSounds", true));
        device.click("Refresh interval");
        ((SeekBar) device.find("seekBar")).setProgress(4);
        assertEquals("50 s", text("cellValue"));
        device.button("positive");
        assertEquals(5000, sp.getLong("refreshTime", 0));
        assertEquals("50 s", text("itemValue"));
        device.item(7); // User ID
        assertTrue(device.describe().contains("--- dialog \"User ID\""));
        // Masking with TYPE_MASK_CLASS compares only the input class, ignoring variation and flag
        // bits.
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT, // a text keyboard
                ((TextView) device.find("dialoganswer")).getInputType() & android.text.InputType.TYPE_MASK_CLASS);
        device.type("dialoganswer", "tablet-1");
        device.button("positive");
        assertEquals("tablet-1", sp.getString("userId", null));
        assertTrue(device.describe().contains("User ID | tablet-1"));
    }

    /** Sets a user setting through its SettingItem, as the settings screen does. */
    void setting(String key, Object value) {
        // Every item with the key is set; an unknown key changes nothing.
        for (Object o : SettingsProvider.getInstance(device.app()).getItems()) {
            SettingItem item = (SettingItem) o;
            if (!item.getKey().equals(key)) continue;
            // The value's runtime type picks the setter, so callers must pass a Long (1000L),
            // since an Integer falls through to the String cast and throws ClassCastException.
            if (value instanceof Boolean) item.setBoolValue((Boolean) value);
            else if (value instanceof Long) item.setLongValue((Long) value);
            else item.setStringValue((String) value);
        }
    }

    Intent panels(Connection c) {
        return new Intent(device.app(), PanelsActivity.class).putExtra("connectionId", c.id);
    }

    @Test public void settingsChangeWhatThePanelsDo() {
        Connection c = store("Home", hosts.home.getAddress(), "homer123", false, null);
        // Configured before the panels start, so the first requests already carry these settings.
        setting("userId", "tablet-2");
        setting("refreshTime", 1000L);
        // systemBar true is expected to give FLAG_FULLSCREEN, and denySleep false to leave
        // FLAG_KEEP_SCREEN_ON off.
        setting("systemBar", true);
        setting("denySleep", false);
        device.start(PanelsActivity.class, panels(c));
        assertTrue(device.waitFor(() -> panelRequests("user=tablet-2") > 0, 15000));
        int flags = device.top().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int before = panelRequests("user=tablet-2");
        device.pump(4000); // polled every second (the default is every 2 s)
        // Four seconds at a one-second poll would give about four requests; three allows for
        // timing slack.
        assertTrue(panelRequests("user=tablet-2") - before >= 3);
    }

    @Test public void wifiOnlyAndAutostart() {
        // Without autostart a boot opens nothing.
        device.boot();
        assertNull(device.top());
        setting("autostart", true);
        setting("wifiOnly", true);
        // Mobile data only, so the wifiOnly rule applies.
        device.noWifi(true);
        device.boot();
        assertNotNull(device.top(ConnectionListActivity.class)); // PanelsActivity started, then off Wi-Fi:
        assertTrue(device.newToasts().contains("A Wi-Fi connection is required"));
    }

    @Test public void askForPasswordPromptsOnResume() {
        // The LAN address is unreachable and WAN points at the home server, so the password prompt
        // can only appear once WAN is used.
        Connection c = store("Home", "127.0.0.1:1", "homer123", false, null);
        c.wanAddress = hosts.home.getAddress();
        c.remoteAccessMode = ConnectionMode.WAN;
        // Persists the WAN address and mode changed after store().
        new ConnectionStore(device.app()).update(c);
        setting("askForPassword", true);
        device.start(PanelsActivity.class, panels(c));
        assertTrue(device.waitFor(() -> device.findAll("passwordText").size() > 0, 15000)); // reached over WAN
        // Cancelling the prompt closes it without leaving the screen.
        device.button("negative");
        assertNull(device.dialog());
        // Going to the connection list and back resumes PanelsActivity, which must ask for the
        // password again.
        device.menu("menuConnectionList");
        device.back();
        assertTrue(device.waitFor(() -> device.findAll("passwordText").size() > 0, 5000));
    }
}
