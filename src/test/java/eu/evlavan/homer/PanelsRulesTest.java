/*
 * Checks, with a bare Activity as Context, the pieces the panels screen is built from. These are
 * RequestManager's route choice and WAN counter against the Hosts server, DialController's polling
 * schedule on the paused main looper, MapCache staleness and archive extraction, SoundLoader,
 * DialController's reading of panel JSON, a dial reset, and the slider dialog. Polling is measured
 * by advancing the main looper's clock and reading the next scheduled task. Panel data is fed
 * straight into onEvent, with no server.
 */
package eu.evlavan.homer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import eu.evlavan.homer.types.ConnectionMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import robohost.Device;
import standin.Hosts;

/** The rules the panels screen rests on: route choice, polling intervals, cache staleness, panel data. */
@RunWith(HomerTestRunner.class)
public class PanelsRulesTest {
    Hosts hosts;
    Device device = new Device();
    Activity activity;

    @Before public void setUp() throws Exception {
        hosts = Hosts.get();
        device.wifi("HomeWiFi");
        // A plain Activity is enough as the Context these classes take.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void tearDown() {
        device.closeAll();
    }

    Connection connection(String lan, String wan, ConnectionMode mode) {
        Connection c = new Connection();
        c.lanAddress = lan;
        c.wanAddress = wan;
        c.remoteAccessMode = mode;
        return c;
    }

    /** One home-server call as RequestManager routes it; returns the route that answered (0: none). */
    int route(RequestManager manager, Connection c) {
        Result r = manager.fetch(new ServerRequest(null, c, 32, "api/systemstatus"));
        // Ties success to the route: a call that fails reports 0, and one that succeeds names the
        // route that answered.
        assertEquals(r.addressType != 0, r.success);
        return r.addressType;
    }

    @Test public void routeIsLanOnWifiWanOnMobileAndLanIsRetriedAfterFiveWanCalls() {
        RequestManager manager = new RequestManager(activity);
        String home = hosts.home.getAddress();
        String deadLan = "127.0.0.1:1";

        // On Wi-Fi an answering LAN address is used first, route 1, even with WAN allowed; the
        // server logs which address it was reached on.
        assertEquals(1, route(manager, connection(home, home, ConnectionMode.WAN)));
        assertTrue(hosts.home.getRequestLog().get(hosts.home.getRequestLog().size() - 1).endsWith("systemstatus?address=LAN"));

        // A LAN address that does not answer falls back to WAN within the same call; WAN is then kept.
        Connection away = connection(deadLan, home, ConnectionMode.WAN);
        assertEquals(2, route(manager, away));
        assertEquals(2, away.addressType);
        // wanTries counts WAN calls since the last LAN attempt: 1 after the fallback, then 2 to 5
        // for the next four calls.
        for (int i = 2; i <= 5; i++) {
            assertEquals(2, route(manager, away));
            assertEquals(i, away.wanTries);
        }
        // The sixth call tries LAN again (and falls back once more).
        assertEquals(2, route(manager, away));
        // The sixth call tried LAN, fell back again, and restarted the count at 1.
        assertEquals(1, away.wanTries);

        // Without WAN mode there is no fallback.
        assertEquals(0, route(manager, connection(deadLan, home, ConnectionMode.DISABLED)));

        // On mobile data the LAN address is never used.
        device.noWifi(true);
        assertEquals(2, route(manager, connection(home, home, ConnectionMode.WAN)));
        assertTrue(hosts.home.getRequestLog().get(hosts.home.getRequestLog().size() - 1).endsWith("systemstatus?address=WAN"));
        // With no WAN address and WAN not enabled, nothing answers on mobile data.
        assertEquals(0, route(manager, connection(home, "", ConnectionMode.DISABLED)));
    }

    void idle(long ms) {
        // Advances the paused main looper's clock by ms, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    long nextTickIn() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // Delay from now until the next task scheduled on the main looper.
        return next.toMillis() - SystemClock.uptimeMillis();
    }

    /**
     * Traced with a 1000 ms interval, ticks fall at 1000, 2000, and so on up to 30000. At 29500
     * the next tick is 500 ms away. At 30500 the next is at 40000, 9500 ms away and ten times the
     * interval. startPolling(true) brings back 1000 ms. With a stop requested, ticks after 31500
     * stay 1000 ms apart, so 60500 ms later, at 91000, the next is at 91500.
     */
    @Test public void pollingIsFastFor30SecondsThenTenTimesSlowerUnlessSleepIsDenied() {
        DialController controller = new DialController(new ServerApiClient(activity), new ConnectionStore(activity));
        controller.setIntervalMs(1000);
        controller.startPolling(false);
        controller.start();
        assertEquals(1000, nextTickIn());
        idle(29500);
        assertEquals(500, nextTickIn());
        idle(1000);
        assertEquals(9500, nextTickIn());

        controller.startPolling(true);   // a menu open or a jolt of the phone
        assertEquals(1000, nextTickIn());

        controller.setStopRequested(true);   // setting denySleep
        idle(60500);
        assertEquals(500, nextTickIn());
        controller.stop();
    }

    @Test public void cacheIsStaleWithoutItsMarkerOrForAnotherServerVersion() throws Exception {
        MapCache cache = new MapCache(activity);
        Connection c = new Connection();
        // No marker file yet: stale.
        assertTrue(cache.isCacheStale(c, "1.2.3"));
        File marker = new File(cache.getCachePath("1.2.3") + "/cacheExists.cache");
        marker.getParentFile().mkdirs();
        assertTrue(marker.createNewFile());
        // With the marker present and homerVersion unset, the cache counts as fresh. Only a
        // differing version, "1.2.2" against "1.2.3", makes it stale again.
        assertFalse(cache.isCacheStale(c, "1.2.3"));
        c.homerVersion = "1.2.3";
        assertFalse(cache.isCacheStale(c, "1.2.3"));
        c.homerVersion = "1.2.2";
        assertTrue(cache.isCacheStale(c, "1.2.3"));
    }

    @Test public void soundsArchiveWithItsFolderIsExtractedAndItsSoundsLoad() throws Exception {
        MapCache cache = new MapCache(activity);
        cache.prepareCache("1.2.3");
        // Writes the archive into cacheDir after prepareCache. extractArchives then gets its file
        // name as the value of a URL map.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(cache.cacheDir, "sounds.zip")))) {
            // The folder entry comes before its file, the case named by the test.
            zip.putNextEntry(new ZipEntry("sounds/"));
            zip.putNextEntry(new ZipEntry("sounds/bell.wav"));
            zip.write(new byte[] {1, 2, 3});
        }
        HashMap<String, String> downloaded = new HashMap<>();
        downloaded.put("https://home/sounds/s.zip", "sounds.zip");
        cache.extractArchives(downloaded);
        assertTrue(new File(cache.cacheDir, "sounds/bell.wav").isFile());

        SoundLoader loader = new SoundLoader();
        loader.loadSounds(cache);
        Field ids = SoundLoader.class.getDeclaredField("soundIds");   // the loader has no reader yet
        ids.setAccessible(true);
        // soundIds is private; reading it by reflection shows that only "bell.wav" was registered
        // from the extracted folder.
        assertEquals(Collections.singleton("bell.wav"), ((Map<?, ?>) ids.get(loader)).keySet());
    }

    @Test public void panelCellsAreReadFromConfigAndValues() throws Exception {
        DialController controller = new DialController(new ServerApiClient(activity), new ConnectionStore(activity));
        controller.setDataSource(new MapCache(activity));
        // The three onEvent calls carry a one-panel list, the cell layout of panel "p" and its
        // values.
        controller.onEvent(1, new JSONArray("[{\"ObjectId\":\"p\",\"DescriptionText\":\"Room\"}]"));
        controller.onEvent(4, "p", new JSONObject("{\"RowCount\":1,\"ColumnCount\":3,\"Cells\":["
                + "{\"ObjectId\":\"t\",\"TypeNumber\":\"1\",\"Preset\":4,\"Style\":2,\"CellIndex\":2,\"Minimum\":\"0xa0a0\",\"Maximum\":\"0xa0fa\",\"Step\":\"0xa005\",\"CellColumn\":1,\"CellRow\":0},"
                + "{\"ObjectId\":\"v\",\"TypeNumber\":\"2\",\"Preset\":5,\"Style\":2,\"CellIndex\":1,\"CellColumn\":0,\"CellRow\":0},"
                + "{\"TypeNumber\":\"3\",\"Preset\":0,\"Style\":0,\"CellIndex\":3,\"CellColumn\":2,\"CellRow\":0}]}"));
        CellItem panel = (CellItem) controller.getVisibleList().get(0);
        assertEquals(2, panel.cells.size());   // the cell without ObjectId is dropped
        CellSetting value = (CellSetting) panel.cells.get(0);   // CellIndex order
        CellSetting thermostat = (CellSetting) panel.cells.get(1);
        // Cells are ordered by CellIndex, so "v" (1) comes before "t" (2) although "t" is listed
        // first.
        assertEquals("v", value.objectId);
        assertEquals(0.0, value.maximum, 1e-9);   // no limits: 0
        // Before any values arrive, the thermostat maximum reads 250.
        assertEquals(250.0, thermostat.maximum, 1e-9);

        // Tenths cells get their limits divided by ten once, with the first values.
        JSONArray values = new JSONArray("[{\"VeObjectId\":\"t\",\"IconIndex\":\"0\",\"DisplayValue\":\"0xa0d7\",\"DisplayValueString\":\"21.5\",\"DisplayType\":\"t\"}]");
        controller.onEvent(8, "p", values);
        // The same values sent twice must divide only once: the maximum is 25, not 2.5.
        controller.onEvent(8, "p", values);
        assertEquals(0xa0d7, thermostat.displayValue);
        assertEquals(25.0, thermostat.maximum, 1e-9);
        // The minimum and step are divided with it, to 16 and 0.5.
        assertEquals(16.0, thermostat.minimum, 1e-9);
        assertEquals(0.5, thermostat.step, 1e-9);
        assertTrue(panel.valuesLoaded);
    }

    @Test public void emptyPanelListEmptiesTheFavourites() throws Exception {
        DialController controller = new DialController(new ServerApiClient(activity), new ConnectionStore(activity));
        controller.setDataSource(new MapCache(activity));
        controller.onEvent(1, new JSONArray("[{\"ObjectId\":\"p\",\"DescriptionText\":\"Room\"}]"));
        // With panel "p" shown and the favourites filter on, an empty panel list must leave
        // nothing visible.
        controller.showItem((CellItem) controller.getVisibleList().get(0));
        controller.setFiltered(true);
        controller.onEvent(1, new JSONArray());
        assertEquals(0, controller.getVisibleNames().length);
    }

    /**
     * There is no assertion: the test passes when commitActiveValue after reset completes without
     * an exception. The cell has preset 3, maximum 10 and step 1. Address type 1 is set when the
     * cell becomes active, and 2 before the rotation.
     */
    @Test public void resetEndsTheDialOfTheClearedPanel() {
        ConnectionStore store = new ConnectionStore(activity);
        DialController controller = new DialController(new ServerApiClient(activity), store);
        CellSetting cell = new CellSetting();
        cell.preset = 3;
        cell.maximum = 10;
        cell.step = 1;
        store.setAddressType(1);
        controller.setActiveCell(cell);
        store.setAddressType(2); // on WAN the dial's value waits for the commit
        controller.onRotate(0.5f, 1); // 60 degrees
        controller.reset();
        controller.commitActiveValue();
    }

    /**
     * A step of 0.05 is below one tenth; the test passes when the slider dialog opens and shows.
     */
    @Test public void sliderWithAStepBelowOneTenthOpens() {
        CellSetting cell = new CellSetting();
        cell.description = "";
        cell.maximum = 10;
        cell.step = 0.05;
        CellEditDialogs.showSliderDialog(activity, cell, null);
        assertTrue(CellEditDialogs.activeDialog.isShowing());
        CellEditDialogs.activeDialog.dismiss();
    }
}
