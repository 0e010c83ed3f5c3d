/*
 * Checks the rules under server configuration and user settings. These cover which remote-access
 * modes the configuration screen offers for each mix of ProxySupport, proxy profile and current
 * mode, and that cloud mode is refused off Wi-Fi or after a failed cloud login. They also cover
 * that setting one SettingItem writes every item, and SettingsProvider's defaults and fallbacks.
 * All device, server and store work goes through a ServerJobsTest instance whose setUp and
 * tearDown are called from here.
 */
package eu.evlavan.homer;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.Build;

import eu.evlavan.homer.connection.ProxyProfile;
import eu.evlavan.homer.types.ConnectionMode;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the server configuration and the user settings rest on. */
@RunWith(HomerTestRunner.class)
public class ServerRulesTest {
    /**
     * A plain instance not run by JUnit, so its setUp and tearDown are invoked explicitly below.
     */
    final ServerJobsTest jobs = new ServerJobsTest();

    @Before public void setUp() throws Exception { jobs.setUp(); }
    @After public void tearDown() throws Exception { jobs.tearDown(); }

    /** The modes offered for a connection, and the mode stored after picking item pick (-1: none). */
    String offer(boolean proxySupport, boolean profile, ConnectionMode mode, int pick, ConnectionMode expected) {
        // A true profile flag stores an empty ProxyProfile, which is enough for the screen to
        // treat the connection as having one.
        Connection c = jobs.store("Home", jobs.hosts.home.getAddress(), "homer123", proxySupport, profile ? new ProxyProfile() : null);
        c.remoteAccessMode = mode;
        // Persists the starting mode before the screen loads the connection.
        new ConnectionStore(jobs.device.app()).update(c);
        jobs.configure(c);
        jobs.device.item(6);
        // Items joined with ", ", for example "Disabled, WAN address".
        String offered = String.join(", ", jobs.dialogItems());
        if (pick >= 0) {
            jobs.device.item(pick);
            // The offered list is the failure message, so a wrong mode shows what was on offer.
            assertEquals(offered, expected, jobs.stored(c).remoteAccessMode);
        }
        // Closes every screen so the next call starts clean.
        jobs.device.closeAll();
        return offered;
    }

    /**
     * The current mode is never offered and "Disabled" is offered whenever the mode is not already
     * disabled. Cloud appears only with ProxySupport, as "Cloud" with a profile and "Register with
     * the cloud" without. For example, DISABLED with neither gives just "WAN address".
     */
    @Test public void remoteModesOfferedByProxySupportAndProfile() {
        assertEquals("WAN address", offer(false, false, ConnectionMode.DISABLED, -1, null));
        assertEquals("Disabled", offer(false, false, ConnectionMode.WAN, 0, ConnectionMode.DISABLED));
        assertEquals("Disabled", offer(false, true, ConnectionMode.CLOUD, 0, ConnectionMode.DISABLED));
        assertEquals("Register with the cloud, WAN address", offer(true, false, ConnectionMode.DISABLED, 1, ConnectionMode.WAN));
        assertEquals("Disabled, Register with the cloud", offer(true, false, ConnectionMode.WAN, -1, null));
        assertEquals("Cloud, WAN address", offer(true, true, ConnectionMode.DISABLED, -1, null));
        assertEquals("Disabled, WAN address", offer(true, true, ConnectionMode.CLOUD, 1, ConnectionMode.WAN));
    }

    @Test public void cloudModeRefusedOffWifiOrWithABadCloudLogin() {
        ProxyProfile p = new ProxyProfile();
        p.login = "nobody-s6@example.com";
        p.password = "wrong";
        Connection c = jobs.store("Home", jobs.hosts.home.getAddress(), "homer123", true, p);
        // Mobile data only: picking the cloud mode must stop at the LAN-only message.
        jobs.device.noWifi(true);
        jobs.configure(c);
        jobs.device.item(6);
        jobs.device.item(0);
        assertTrue(jobs.device.describe().contains("message: The server can only be configured over a local (LAN) connection."));
        // Dismisses the message and retries on Wi-Fi, where the bad login is tried and fails.
        jobs.device.button("positive");
        jobs.device.wifi("HomeWiFi");
        jobs.device.item(6);
        jobs.device.item(0);
        assertTrue(jobs.device.waitFor(() -> jobs.device.dialog() != null && jobs.device.describe().contains("Connection test failed"), 15000));
        Connection s = jobs.stored(c);
        // A failed check leaves the mode DISABLED and removes the stored profile, although store()
        // inserted one.
        assertEquals(ConnectionMode.DISABLED, s.remoteAccessMode);
        assertNull(s.proxy);
    }

    @Test public void settingItemStoresEveryItem() throws Exception {
        SettingsProvider settings = SettingsProvider.getInstance(jobs.device.app());
        SettingItem wifiOnly = null, userId = null;
        for (Object o : settings.getItems()) {
            SettingItem item = (SettingItem) o;
            if (item.getKey().equals("wifiOnly")) wifiOnly = item;
            if (item.getKey().equals("userId")) userId = item;
        }
        // Only two items are set, yet all nine must be written.
        wifiOnly.setBoolValue(true);
        userId.setStringValue("tablet-3");
        SharedPreferences sp = jobs.device.app().getSharedPreferences("UserSettings", 0);
        assertEquals(9, sp.getAll().size()); // every item is written, not only the one set
        // refreshTime was never set, so its written value is the default of 2000.
        assertEquals(2000L, sp.getLong("refreshTime", 0));
        new robohost.Device(); // the app starts again: a fresh provider reads the store
        settings = SettingsProvider.getInstance(jobs.device.app());
        assertTrue(settings.getBoolean("wifiOnly"));
        assertEquals("tablet-3", settings.getString("userId"));
        // An item not set keeps its default across the restart.
        assertTrue(settings.getBoolean("denySleep"));
    }

    @Test public void settingsProviderDefaults() throws Exception {
        SettingsProvider settings = SettingsProvider.getInstance(jobs.device.app());
        // In order: playingSounds, vibrating, denySleep, wifiOnly, askForPassword, autostart,
        // systemBar.
        assertEquals(Arrays.asList(true, false, true, false, false, false, false),
                Arrays.asList(settings.getBoolean("playingSounds"), settings.getBoolean("vibrating"), settings.getBoolean("denySleep"),
                        settings.getBoolean("wifiOnly"), settings.getBoolean("askForPassword"), settings.getBoolean("autostart"),
                        settings.getBoolean("systemBar")));
        assertEquals(2000L, settings.getLong("refreshTime"));
        assertEquals(Build.MODEL, settings.getString("userId"));
        // Unknown keys give false, -1 and null rather than throwing.
        assertFalse(settings.getBoolean("unknown"));
        assertEquals(-1L, settings.getLong("unknown"));
        assertNull(settings.getString("unknown"));
        // A stored zero refreshTime and empty userId are not used as they stand after a restart.
        jobs.device.app().getSharedPreferences("UserSettings", 0).edit().putLong("refreshTime", 0).putString("userId", "").commit();
        new robohost.Device(); // the app starts again: a fresh provider reads the store
        settings = SettingsProvider.getInstance(jobs.device.app());
        assertEquals(1000L, settings.getLong("refreshTime"));
        assertEquals("WiHome", settings.getString("userId"));
    }
}
