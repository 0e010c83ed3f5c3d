/*
 * Drives the camera preview screen on a simulated device against the test camera, home server,
 * relay and cloud hosts. Each test stores a connection, opens the preview with the extras the
 * camera cell passes, answers the login dialog, and then checks what the camera host received or
 * what the surface shows. The hosts object is shared by every test, so tearDown puts back camera
 * availability and the motion path that some tests change. A connection must be stored before
 * open, and login only works once the dialog has appeared.
 */
package eu.evlavan.homer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import eu.evlavan.homer.connection.ProxyProfile;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import robohost.Device;
import robohost.DeviceSurfaceView;
import standin.Hosts;

/** The camera screen's jobs against the camera, home-server and relay stand-ins. */
@RunWith(HomerTestRunner.class)
public class CameraJobsTest {
    Hosts hosts;
    /**
     * One simulated device per test instance; tearDown closes everything it started.
     */
    Device device = new Device();

    @Before public void setUp() throws Exception {
        hosts = Hosts.get();
        // The LAN routes are only tried while the device reports a Wi-Fi network.
        device.wifi("HomeWiFi");
    }

    @After public void tearDown() {
        device.closeAll();
        // Restored here because cameraDownRetriesThenReturnsToThePanels turns the camera off and
        // stillImagesRefreshWithoutMotionPath clears this value.
        hosts.camera.setAvailable(true);
        hosts.home.setCameraValue("pathToMotionImg", "/videostream.cgi");
    }

    /** A stored LAN connection to the home server; with a relay login, also its proxy profile. */
    Connection store(String relayUser, String relayPassword) {
        Connection c = new Connection();
        c.label = "Home";
        // The LAN address and UUID come from the home-server host, so the screen talks to it
        // directly.
        c.lanAddress = hosts.home.getAddress();
        c.password = "homer123";
        c.deviceUUID = hosts.home.getUuid();
        // A null relayUser keeps the connection LAN-only; with a login, both proxy addresses are
        // loopback and the port is the relay host's.
        if (relayUser != null) {
            c.proxy = new ProxyProfile();
            c.proxy.vpnIp = "127.0.0.1";
            c.proxy.primaryIp = "127.0.0.1";
            c.proxy.primaryPort = hosts.relay.getPort();
            c.proxy.login = relayUser;
            c.proxy.password = relayPassword;
        }
        // The connection is inserted first; insertProxy is then called with the same object.
        ConnectionStore store = new ConnectionStore(device.app());
        store.insert(c);
        store.insertProxy(c);
        return c;
    }

    /** The camera cell's tap: the preview of camera 501 on panel2, route 1 (LAN). */
    CameraPreviewActivity open(Connection c) {
        Intent i = new Intent(device.app(), CameraPreviewActivity.class);
        i.putExtra("connectionId", c.id);
        i.putExtra("cameraId", "501");
        i.putExtra("panelId", "panel2");
        // Route 1 is LAN, so the first status request goes straight to the home server.
        i.putExtra("lastAddressType", 1);
        return (CameraPreviewActivity) device.start(CameraPreviewActivity.class, i);
    }

    boolean progressShown() {
        // The spinner counts as shown while any view with the id "progress" exists.
        return device.findAll("progress").size() > 0;
    }

    void login(String user, String password) {
        // The dialog appears only after the camera answers 401, which can take a while, hence the
        // 15 s wait.
        assertTrue(device.waitFor(() -> device.dialog() != null, 15000));
        device.type("dialogLogin", user);
        device.type("dialogPass", password);
        device.button("positive");
    }

    /** Opened, logged in, showing video. */
    CameraPreviewActivity watch(Connection c) {
        CameraPreviewActivity a = open(c);
        login("admin", "admin");
        // The spinner fades on the first frame, so its absence means video is showing.
        assertTrue(device.waitFor(() -> !progressShown(), 10000));
        return a;
    }

    android.graphics.Bitmap shown() {
        // Reads the last bitmap the surface of the mjpeg_viewer view drew.
        return ((DeviceSurfaceView) Shadow.extract(device.find("mjpeg_viewer"))).getShown();
    }

    /**
     * Returns only the commands the camera received while r ran or within the following 2 s. For
     * example, with 3 commands logged before and [0, 1] added during, the result is [0, 1]. The
     * pump lets late commands such as a stop arrive.
     */
    List<Integer> commandsDuring(Runnable r) {
        int before = hosts.camera.getCommands().size();
        r.run();
        device.pump(2000);
        List<Integer> all = hosts.camera.getCommands();
        return all.subList(before, all.size());
    }

    @Test public void liveVideoFadesTheSpinnerOnTheFirstFrame() {
        watch(store(null, null));
        long frames = hosts.camera.getFrameCount();
        android.graphics.Bitmap first = shown();
        assertNotNull(first);
        // A new bitmap object proves a second frame was drawn, not just the first.
        assertTrue(device.waitFor(() -> shown() != first, 3000));
        assertTrue(device.waitFor(() -> hosts.camera.getFrameCount() > frames, 3000));
        assertTrue(hosts.camera.getRequests().contains("/videostream.cgi"));
    }

    @Test public void stillImagesRefreshWithoutMotionPath() {
        // With an empty motion path the screen polls /snapshot.cgi instead of opening the video
        // stream.
        hosts.home.setCameraValue("pathToMotionImg", "");
        watch(store(null, null));
        int stills = count("/snapshot.cgi");
        device.pump(1500);
        // More than two new stills within 1.5 s shows polling, not one fetch.
        assertTrue(count("/snapshot.cgi") > stills + 2);
        assertNotNull(shown());
    }

    int count(String path) {
        int n = 0;
        // Counts exact path matches only, so query strings or prefixes don't count.
        for (String r : hosts.camera.getRequests()) n += r.equals(path) ? 1 : 0;
        return n;
    }

    @Test public void loginDialogCancelLeavesWrongAsksAgainRightIsRemembered() {
        Connection c = store(null, null);
        open(c);
        assertTrue(device.waitFor(() -> device.dialog() != null, 15000));   // the camera answered 401
        // Cancelling the login closes the preview and falls back to the panels.
        device.button("negative");
        assertTrue(device.top() instanceof PanelsActivity);
        open(c);
        login("admin", "wrong");
        // A wrong password brings the dialog back; the 2 s pump then checks that it is not stacked
        // twice.
        assertTrue(device.waitFor(() -> device.dialog() != null, 10000));
        device.pump(2000);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
        login("admin", "admin");
        assertTrue(device.waitFor(() -> !progressShown(), 10000));
        // Leaving and reopening after a correct login shows no dialog, so the credentials are kept
        // for the connection.
        device.back();
        open(c);
        assertTrue(device.waitFor(() -> !progressShown(), 10000));
        assertNull(device.dialog());
    }

    @Test public void touchAndMenuMoveTheCamera() {
        Connection c = store(null, null);
        watch(c);
        device.back();
        open(c);
        assertTrue(device.waitFor(() -> !progressShown(), 10000));
        // The camera menu hides itself after a period without touches; the test waits up to 20 s
        // for that.
        assertTrue(device.waitFor(() -> device.findAll("camMenu").isEmpty(), 20000));   // hidden when idle
        View v = device.find("container");
        int w = v.getWidth(), h = v.getHeight();
        // Each tap is {x, y, expected code}: a tap near the top gives 0, near the bottom 2 and
        // near the left edge 4. Every move is followed by 1 on release.
        int[][] taps = {{w / 2, h / 8, 0}, {w / 2, h - 5, 2}, {5, h / 2, 4}};   // top, bottom, left
        for (int[] t : taps) {
            assertEquals(List.of(t[2], 1), commandsDuring(() -> device.touch("container", t[0], t[1], t[0], t[1], 100)));
        }
        // A right tap gives 6 and 1; a left press held 2600 ms sends 4, sends 4 again after 2.2 s,
        // and ends with 1.
        assertEquals(List.of(6, 1, 4, 4, 1), commandsDuring(() -> {   // right, then left held: repeated after 2.2 s
            device.touch("container", w - 5, h / 2, w - 5, h / 2, 100);
            device.pump(1700);
            device.touch("container", 5, h / 2, 5, h / 2, 2600);
        }));
        device.click("camMenu");
        // The menu closes after each choice, so it is opened again before each item; pan sends 25,
        // free sends 1 and patrol sends 26.
        assertEquals(List.of(25), commandsDuring(() -> device.click("camPan")));
        device.click("camMenu");
        assertEquals(List.of(1), commandsDuring(() -> device.click("camFree")));
        device.click("camMenu");
        assertEquals(List.of(26), commandsDuring(() -> device.click("camPatrol")));
    }

    @Test public void cameraDownRetriesThenReturnsToThePanels() {
        watch(store(null, null));
        // Called once to drop earlier toasts, so the later call holds only the ones raised after
        // the camera goes down.
        device.newToasts();
        hosts.camera.setAvailable(false);
        String error = device.app().getString(com.miravel.wihome.R.string.camErrorConnection);
        // The spinner comes back while the screen retries; after its retries run out it returns to
        // the panels within 60 s.
        assertTrue(device.waitFor(() -> progressShown(), 15000));
        assertTrue(device.waitFor(() -> device.top() instanceof PanelsActivity, 60000));
        assertTrue(device.newToasts().contains(error));
    }

    @Test public void backKeyReturnsToThePanels() {
        watch(store(null, null));
        device.back();
        assertTrue(device.top() instanceof PanelsActivity);
    }

    @Test public void relayCarriesStreamAndCommands() throws Exception {
        hosts.cloud.addAccount("relay@example.com", "relaypw", true);
        CameraPreviewActivity a = watch(store("relay@example.com", "relaypw"));
        // After the switch the stream is expected under the /cam/cam1 prefix and commands under
        // /cam1, as the next checks show.
        route3(a);
        assertTrue(device.waitFor(() -> hosts.camera.getRequests().contains("/cam/cam1/videostream.cgi"), 10000));
        assertTrue(device.waitFor(() -> !progressShown(), 10000));
        View v = device.find("container");
        // A right touch held for 500 ms sends 6 then 1 through the relay.
        assertEquals(List.of(6, 1), commandsDuring(() -> device.touch("container", v.getWidth() - 5, v.getHeight() / 2, v.getWidth() - 5, v.getHeight() / 2, 500)));
        assertTrue(hosts.camera.getRequests().contains("/cam1/decoder_control.cgi?command=6"));
        // The relay must have seen this login and a CONNECT to port 80 on loopback.
        assertTrue(hosts.relay.getLogins().contains("relay@example.com:relaypw") && hosts.relay.getTargets().contains("127.0.0.1:80"));
    }

    @Test public void wrongRelayPasswordGivesTheSocksError() throws Exception {
        hosts.cloud.addAccount("relay2@example.com", "relaypw", true);
        CameraPreviewActivity a = open(store("relay2@example.com", "nope"));
        // The first attempt goes over the LAN and stops at the login dialog; only route3 sends it
        // through the relay.
        assertTrue(device.waitFor(() -> device.dialog() != null, 15000));
        device.newToasts();
        route3(a);
        String error = device.app().getString(com.miravel.wihome.R.string.camErrorAuthorization);
        assertTrue(device.waitFor(() -> device.top() instanceof PanelsActivity, 15000));
        // A rejected relay login ends on the panels with the authorization error toast.
        assertTrue(device.newToasts().contains(error));
        assertTrue(hosts.relay.getLogins().contains("relay2@example.com:nope"));
    }

    /** The status reply came by the cloud route (3), as RequestManager records it. */
    void route3(CameraPreviewActivity a) {
        ((Connection) ReflectionHelpers.getField(a, "connection")).addressType = 3;
        // Setting the private field first makes event 16 look like a status reply that came by
        // route 3, so the screen reconnects through the proxy.
        a.onEvent(16, "panel2", "501");
    }
}
