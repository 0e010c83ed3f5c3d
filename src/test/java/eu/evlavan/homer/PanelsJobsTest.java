/*
 * Drives PanelsActivity end to end through the Device helper, against the home server obtained
 * from standin.Hosts. It covers opening a stored connection, password prompts, choosing panels by
 * menu and swipe, the cell editors, favourites, labels, switching connections, reloading a changed
 * project, the status colour and discovery. Most tests call open(), which stores "Home" with the
 * right password and waits for "Bedroom" with its values loaded. Others store and start by
 * themselves to reach an earlier state. setUp reads the CELLS values, and tearDown writes them
 * back along with availability, file availability and project version 7, so every test starts from
 * the same server state.
 */
package eu.evlavan.homer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import robohost.Device;
import standin.Hosts;

/**
 * The panels screen against the home-server stand-in, as a person uses it. The default
 * screen is 320x470 (mdpi); the panels view is 320x374 and both 2x2 panels, "Living room" (panel1)
 * and "Entrance" (panel2), put their cells at (100|220, 119|259) in it.
 */
@RunWith(HomerTestRunner.class)
public class PanelsJobsTest {
    /**
     * The cells tests may change; only these are saved and restored, so a test writing any other
     * cell would leave it changed.
     */
    static final String[] CELLS = {"c11", "c12", "c13", "c21", "c23"};
    Hosts hosts;
    Device device = new Device();
    /**
     * Cell id to its value on the server before the test, filled in setUp.
     */
    final Map<String, Integer> values = new HashMap<>();
    PanelsActivity app;

    @Before public void setUp() throws Exception {
        hosts = Hosts.get();
        device.wifi("HomeWiFi");
        for (String c : CELLS) values.put(c, hosts.home.getValue(c));
    }

    @After public void tearDown() {
        device.closeAll();
        hosts.home.setAvailable(true);
        hosts.home.setFilesAvailable(true);
        hosts.home.setProjectVersion(7);
        for (String c : CELLS) hosts.home.setValue(c, values.get(c));
    }

    /**
     * Saves a connection at the server's address through a fresh ConnectionStore before the
     * activity starts, so the activity finds it. insert fills c.id, which
     * recreatedPanelsKeepTheCallersConnection uses.
     */
    Connection store(String label, String password) {
        Connection c = new Connection();
        c.label = label;
        c.lanAddress = hosts.home.getAddress();
        c.password = password;
        new ConnectionStore(device.app()).insert(c);
        return c;
    }

    /** The panel on screen, with its values in. */
    boolean shown(String title) {
        CellItem item = app.panelController.getSelectedItem();
        // Requiring valuesLoaded keeps waits from passing on a panel whose cell values have not
        // arrived, which the displayValue checks depend on.
        return item != null && item.title.equals(title) && item.valuesLoaded;
    }

    /** Opens the app on a stored connection and waits for the first panel. */
    void open() {
        store("Home", "homer123");
        start();
        // The long limit covers the first download of icon and skin lists that open() triggers.
        assertTrue(device.waitFor(() -> shown("Bedroom"), 20000));
    }

    void start() {
        app = (PanelsActivity) device.start(PanelsActivity.class, null);
    }

    /** Picks a panel from the panel list menu (0 Bedroom, 1 Entrance, 2 Living room). */
    void panel(int index, String title) {
        device.menu("menuPanelList");
        // Picks by position, then waits for the expected title, so a wrong index fails here rather
        // than later.
        device.item(index);
        assertTrue(device.waitFor(() -> shown(title), 10000));
    }

    CellSetting cell(String id) {
        for (Object o : app.panelController.getSelectedItem().cells) {
            if (((CellSetting) o).objectId.equals(id)) return (CellSetting) o;
        }
        throw new AssertionError("no cell " + id);
    }

    void tap(float x, float y) {
        // Equal start and end points over 60 ms make a tap. The swipes pass distinct points over
        // 300 ms, and the long press holds one point for 1200 ms.
        device.touch("panelsView", x, y, x, y, 60);
    }

    String message() {
        // Casts the top dialog to AlertDialog, so call it only once a dialog is shown, as
        // failedDownloadOffersTryAgain checks first.
        return String.valueOf(shadowOf((AlertDialog) device.dialog()).getMessage());
    }

    boolean logged(String request) {
        return hosts.home.getRequestLog().stream().anyMatch(l -> l.contains(request));
    }

    int statusColour() {
        // Masks off the alpha byte so colours compare as RGB only, for example 0x44984e and
        // 0xff0000 in the status test.
        return ((ColorDrawable) device.find("connectionStatus").getBackground()).getColor() & 0xffffff;
    }

    /**
     * open() must have fetched both list files, shown a progress dialog starting "Downloading",
     * and listed the three panels in this order. It must also show the label with two spaces
     * before "(LAN)".
     */
    @Test public void storedConnectionShowsPanelsAfterDownload() {
        open();
        assertTrue(logged("/icons/040/list.txt"));
        assertTrue(logged("/skins/list.txt"));
        boolean progress = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps every dialog shown so far, so the progress dialog is found
            // even though it has already closed.
            progress |= d instanceof ProgressDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("Downloading");
        }
        assertTrue(progress);
        assertEquals(Arrays.asList("Bedroom", "Entrance", "Living room"), Arrays.asList(app.panelController.getVisibleNames()));
        assertFalse(device.findAll("Home  (LAN)").isEmpty());
    }

    /**
     * An empty stored password makes the app ask. The wrong one reaches allpanels and the prompt
     * returns; the right one ends up on currentConnection.
     */
    @Test public void missingThenWrongPasswordAsksAgainUntilRight() {
        store("Home", "");
        start();
        assertTrue(device.waitFor(() -> device.findAll("passwordText").size() > 0, 10000));
        device.type("passwordText", "wrong");
        device.button("positive");
        // Waiting for both the logged request and the prompt ensures the prompt found is the one
        // after the rejection, not the first.
        assertTrue(device.waitFor(() -> logged("allpanels?password=wrong") && device.findAll("passwordText").size() > 0, 10000));
        device.type("passwordText", "homer123");
        device.button("positive");
        assertTrue(device.waitFor(() -> shown("Bedroom"), 15000));
        assertEquals("homer123", app.currentConnection.password);
    }

    @Test public void panelListMenuPicksAPanel() {
        open();
        device.menu("menuPanelList");
        assertEquals("Select panel", String.valueOf(shadowOf(device.dialog()).getTitle()));
        device.item(2);
        // Index 2 is "Living room", panel1, so its status request must also reach the server.
        assertTrue(device.waitFor(() -> shown("Living room") && logged("panelstatus?id=panel1"), 10000));
    }

    @Test public void swipeGoesToTheNextPanelAndBack() {
        open();
        // A right-to-left drag moves to the next panel; the reverse drag comes back.
        device.touch("panelsView", 300, 200, 20, 200, 300);
        assertTrue(device.waitFor(() -> shown("Entrance"), 10000));
        device.touch("panelsView", 20, 200, 300, 200, 300);
        assertTrue(device.waitFor(() -> shown("Bedroom"), 10000));
    }

    @Test public void buttonTapChangesTheValueByTheNextPoll() {
        open();
        panel(2, "Living room");
        int before = cell("c11").displayValue;
        // By the coordinates in the class comment, (100, 119) hits the upper-left cell, c11. The
        // server value changes first, and the displayed value catches up afterwards.
        tap(100, 119);
        assertTrue(device.waitFor(() -> hosts.home.getValue("c11") != before, 5000));
        assertTrue(logged("xevent?id=c11&value=0x4001"));
        assertTrue(device.waitFor(() -> cell("c11").displayValue == hosts.home.getValue("c11"), 5000));
    }

    @Test public void sliderSetsTheValue() {
        open();
        panel(2, "Living room");
        tap(220, 119);
        // describe() gives a text dump of the screen; the regex keeps the quoted text after
        // #cellValue, so the slider must open at "40%".
        assertEquals("40%", device.describe().replaceAll("(?s).*#cellValue \"([^\"]*)\".*", "$1"));
        int width = device.find("seekBar").getWidth();
        // Drags the thumb from 40% to 80% of the bar's width; positive then commits the value.
        device.touch("seekBar", width * 0.4f, 5, width * 0.8f, 5, 200);
        device.button("positive");
        assertTrue(device.waitFor(() -> hosts.home.getValue("c12") == 0x605a, 5000));
        assertTrue(device.waitFor(() -> cell("c12").displayValue == 0x605a, 5000));
    }

    @Test public void plusMinusSetsTheValue() {
        open();
        panel(2, "Living room");
        // (100, 259) is the lower-left cell, c13. Two pluses and a minus must show "22.0°C" before
        // committing.
        tap(100, 259);
        device.click("buttonPlus");
        device.click("buttonPlus");
        device.click("buttonMinus");
        assertTrue(device.describe().contains("#cellValue \"22.0°C\""));
        device.button("positive");
        assertTrue(device.waitFor(() -> hosts.home.getValue("c13") == 0xa0dc, 5000));
    }

    @Test public void yesNoSetsTheValue() {
        open();
        panel(1, "Entrance");
        tap(100, 119);
        // [x] marks No as chosen before Yes is clicked.
        assertTrue(device.describe().contains("#buttonNo \"No\" [x]"));
        device.click("buttonYes");
        device.button("positive");
        assertTrue(device.waitFor(() -> hosts.home.getValue("c21") == 0x4001, 5000));
    }

    @Test public void longPressPutsASliderOnTheTiltDial() {
        open();
        panel(2, "Living room");
        // A flat phone, with gravity on z only, is the reference before the long press.
        device.tilt(0.0f, 0.0f, 9.8f);
        device.touch("panelsView", 220, 119, 220, 119, 1200);
        // The long press opens no dialog; it makes c12 the active cell for the tilt dial.
        assertNull(device.dialog());
        assertTrue(cell("c12").isActive());
        device.tilt(0.0f, 4.9f, 8.5f); // 30 degrees: three steps of 8 degrees, +30%
        assertTrue(device.waitFor(() -> hosts.home.getValue("c12") == 0x6046, 5000));
    }

    @Test public void cameraCellOpensThePreviewWithItsExtras() {
        open();
        panel(1, "Entrance");
        long id = app.currentConnection.id;
        // On Entrance, (220, 119) is the camera cell. Its intent carries the connection id, camera
        // "501", "panel2" and address type 1.
        tap(220, 119);
        assertTrue(device.waitFor(() -> device.top() instanceof CameraPreviewActivity, 5000));
        Intent intent = device.top().getIntent();
        assertEquals(id, intent.getLongExtra("connectionId", -1));
        assertEquals("501", intent.getStringExtra("cameraId"));
        assertEquals("panel2", intent.getStringExtra("panelId"));
        assertEquals(1, intent.getIntExtra("lastAddressType", 0));
    }

    @Test public void favouritesAddRemoveAndFavouritesOnlyView() {
        open();
        // The first call discards earlier toasts, so each later call returns only what the
        // preceding menu action showed.
        device.newToasts();
        device.menu("menuFavSwitch");
        assertEquals(Arrays.asList("There are no favourite panels"), device.newToasts());
        device.menu("menuAddToFav");
        assertEquals(Arrays.asList("Panel added to favourites"), device.newToasts());
        device.menu("menuFavSwitch");
        // Only the panel just added, "Bedroom", stays visible, and the menu item now offers to
        // show all panels.
        assertEquals(Arrays.asList("Bedroom"), Arrays.asList(app.panelController.getVisibleNames()));
        assertTrue(device.menu().contains("menuFavSwitch=\"Show all panels\""));
        // Adding again removes Bedroom. With no favourites left, all three panels return and
        // workWithFavorites is stored false.
        device.menu("menuAddToFav");
        assertEquals(Arrays.asList("No favourite panels left, showing all panels"), device.newToasts());
        assertEquals(3, app.panelController.getVisibleNames().length);
        assertFalse(new ConnectionStore(device.app()).findById(app.currentConnection.id).workWithFavorites);
    }

    @Test public void labelsHideAndShowFromTheMenuAndTheStatusBar() {
        open();
        device.menu("menuShowHideLabels");
        assertFalse(app.panelsView.areLabelsShown());
        assertTrue(device.menu().contains("menuShowHideLabels=\"Show labels\""));
        // Clicking the status bar view shows the labels again.
        device.click("connectionsSwipeView");
        assertTrue(app.panelsView.areLabelsShown());
    }

    @Test public void connectionsMenuSwitchesConnection() {
        store("Holiday", "homer123");
        open();
        // Which stored connection open() ends on is not fixed, so the test picks the other by
        // label. It finds that label's position, 2 or 3, in the list description.
        String first = app.currentConnection.label;
        String other = first.equals("Home") ? "Holiday" : "Home";
        device.menu("menuShowConnections");
        device.item(device.describe().contains("item 2: " + other) ? 2 : 3);
        assertTrue(device.waitFor(() -> app.currentConnection != null && app.currentConnection.label.equals(other)
                && !device.findAll(other + "  (LAN)").isEmpty() && shown("Bedroom"), 10000));
    }

    @Test public void changedProjectIsReloaded() {
        open();
        hosts.home.setProjectVersion(8);
        assertTrue(device.waitFor(() -> app.currentConnection.projectVersion == 8 && shown("Bedroom"), 15000));
        // A new project version must make the panel list be fetched again, so allpanels appears at
        // least twice in the log.
        long lists = hosts.home.getRequestLog().stream().filter(l -> l.contains("allpanels")).count();
        assertTrue(lists >= 2);
    }

    @Test public void statusTurnsRedWhileTheServerIsDownAndGreenWhenBack() {
        open();
        assertEquals(0x44984e, statusColour());
        hosts.home.setAvailable(false);
        assertTrue(device.waitFor(() -> statusColour() == 0xff0000, 10000));
        hosts.home.setAvailable(true);
        assertTrue(device.waitFor(() -> statusColour() == 0x44984e, 10000));
    }

    @Test public void failedDownloadOffersTryAgain() {
        // Files are withheld before start so that the first download fails.
        hosts.home.setFilesAvailable(false);
        store("Home", "homer123");
        start();
        assertTrue(device.waitFor(() -> device.dialog() != null && message().equals("The download failed."), 20000));
        hosts.home.setFilesAvailable(true);
        // positive is the try-again button; files are available again by now.
        device.button("positive");
        assertTrue(device.waitFor(() -> shown("Bedroom"), 20000));
    }

    @Test public void noStoredConnectionOnWifiDiscoversTheServer() {
        start();
        // With nothing stored and Wi-Fi on, a progress dialog shows while discovery runs. "Home
        // Server" then appears as item 0, and the chosen connection takes the server's UUID.
        assertTrue(device.dialog() instanceof ProgressDialog);
        assertTrue(device.waitFor(() -> device.dialog() != null && device.describe().contains("item 0: Home Server"), 15000));
        device.item(0);
        device.type("passwordText", "homer123");
        device.button("positive");
        assertTrue(device.waitFor(() -> shown("Bedroom"), 20000));
        assertEquals(hosts.home.getUuid(), app.currentConnection.deviceUUID);
    }

    @Test public void noConnectionAndNoWifiOpensTheConnectionList() {
        device.noWifi(false);
        // With nothing stored and no Wi-Fi, start ends on ConnectionListActivity instead of the
        // panels.
        assertTrue(device.start(PanelsActivity.class, null) instanceof ConnectionListActivity);
    }

    @Test public void keyguardIsBackOnWhenThePanelsAreLeft() {
        device.noWifi(false);
        device.start(PanelsActivity.class, null); // the connection list now covers the panels
        // Once the panels are covered, a keyguard lock reports enabled again.
        assertTrue(shadowOf(((KeyguardManager) device.app().getSystemService(KeyguardManager.class)).newKeyguardLock("t")).isEnabled());
    }

    @Test public void recreatedPanelsKeepTheCallersConnection() {
        Bundle state = new Bundle();
        // The saved state names "Home" but the intent names "Holiday"; the activity must take the
        // intent's id.
        state.putLong("connectionId", store("Home", "homer123").id);
        long holiday = store("Holiday", "homer123").id;
        ActivityController<PanelsActivity> c = Robolectric.buildActivity(PanelsActivity.class,
                new Intent(device.app(), PanelsActivity.class).putExtra("connectionId", holiday)).setup(state);
        assertEquals(holiday, c.get().currentConnection.id);
        c.pause().stop().destroy();
    }

    @Test public void changedSystemBarSettingOnlyRestartsThePanels() {
        store("Home", "homer123");
        ActivityController<PanelsActivity> c = Robolectric.buildActivity(PanelsActivity.class).setup();
        // Changes the systemBar setting between setup and the pause-resume that follows.
        for (Object o : SettingsProvider.getInstance(device.app()).getItems()) {
            if (((SettingItem) o).getKey().equals("systemBar")) ((SettingItem) o).setBoolValue(true);
        }
        c.pause().resume();
        // The resume finishes the activity rather than recreating it in place.
        assertTrue(c.get().isFinishing());
        assertNull(c.get().currentConnection); // the finishing one connects to nothing
        c.pause().stop().destroy();
    }
}
