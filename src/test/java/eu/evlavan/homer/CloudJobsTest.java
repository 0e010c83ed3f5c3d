package eu.evlavan.homer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravel.wihome.R;

import eu.evlavan.homer.connection.ProxyProfile;
import eu.evlavan.homer.types.ConnectionMode;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import robohost.Device;
import standin.Hosts;

/** The cloud jobs, each as a person does it against the stand-ins. */
@RunWith(HomerTestRunner.class)
public class CloudJobsTest {
    static final String PW = "Secret123!";
    Hosts hosts;
    Device device = new Device();

    @Before
    public void setUp() throws Exception {
        hosts = Hosts.get();
        device.wifi("HomeWiFi");
    }

    @After
    public void tearDown() {
        device.closeAll();
        hosts.cloud.setCreationLocked(false);
    }

    /** A new cloud account. */
    String account(boolean active) {
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        hosts.cloud.addAccount(email, PW, active);
        return email;
    }

    /** The home server as a stored connection found on the LAN, under a UUID of its own (tests share the cloud). */
    Connection home() {
        Connection c = new Connection();
        c.label = "Home";
        c.lanAddress = hosts.home.getAddress();
        c.password = hosts.home.getPassword();
        c.deviceUUID = UUID.randomUUID().toString();
        c.proxySupport = true;
        c.addressType = 1;
        new ConnectionStore(device.app()).insert(c);
        return c;
    }

    Connection stored(Connection c) {
        return new ConnectionStore(device.app()).findById(c.id);
    }

    /** The cloud settings as the panels' "use remote access" opens them (server configuration with autoCloud). */
    void openCloudSettings(Connection c) {
        Intent i = new Intent(device.app(), ServerConfigurationActivity.class);
        i.putExtra("connectionId", c.id);
        i.putExtra("autoCloud", true);
        device.start(ServerConfigurationActivity.class, i);
        assertTrue(device.waitFor(() -> device.top() instanceof ServerCloudSettingActivity, 3000));
    }

    /** Row n of the screen's list: its edit dialog gets text and OK. */
    void enter(int row, String text) {
        device.item(row);
        device.type("dialoganswer", text);
        device.button("positive");
    }

    void logIn(String email, String password) {
        enter(3, email);
        enter(4, password);
        device.item(5);
    }

    boolean shows(int message) {
        Dialog d = device.dialog();
        return d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).equals(device.app().getString(message));
    }

    /** Waits for the alert with this message; fails with what the screen shows. */
    void awaits(int message) {
        assertTrue(device.describe(), device.waitFor(() -> shows(message), 10000));
    }

    @Test
    public void createAccount() {
        openCloudSettings(home());
        device.item(6);
        assertTrue(device.top() instanceof ServerCloudCreateActivity);
        String email = "new" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        String pw = "Grüße123!";
        enter(2, email);
        enter(3, pw);
        enter(4, pw);
        device.item(5);
        // the terms page comes from the cloud (its port kept) and must be agreed
        assertTrue(device.waitFor(() -> device.dialog() != null && device.findAll("termsText").size() == 1, 10000));
        String url = shadowOf((WebView) device.find("termsText")).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://127.0.0.1:8443/_app/#/terms/"));
        device.button("positive");
        awaits(R.string.cloudAccountCreated);
        assertEquals(pw, hosts.cloud.getPassword(email));
        assertFalse(hosts.cloud.isActive(email));
        device.button("positive");
        assertTrue(device.waitFor(() -> device.top() instanceof ServerCloudSettingActivity, 3000));
        assertEquals(email, ((ServerCloudSettingActivity) device.top()).email);
    }

    @Test
    public void createAccountRefusals() {
        openCloudSettings(home());
        device.item(6);
        String taken = account(false);
        // each check in its order: empty e-mail, invalid e-mail, no password, mismatch, password = e-mail, weak
        refused(R.string.noEmailMessage);
        enter(2, "new@example");
        refused(R.string.emailInvalidMessage);
        enter(2, "abc@example.com");
        refused(R.string.noPasswordMessage);
        enter(3, "abc@example.com");
        refused(R.string.passwordMissmatchMessage);
        enter(4, "abc@example.com");
        refused(R.string.passwordEqualsEmailMessage);
        enter(3, "abcdefgh");
        enter(4, "abcdefgh");
        refused(R.string.passwordInsecure);
        // the cloud's refusals: e-mail taken, a password it finds too short, creation locked
        enter(2, taken);
        enter(3, PW);
        enter(4, PW);
        agreeTerms();
        awaits(R.string.emailAlreadyTakenMessage);
        device.button("negative");
        enter(2, "other" + taken);
        enter(3, "Ab1!x");
        enter(4, "Ab1!x");
        agreeTerms();
        awaits(R.string.passwordInsecure);
        device.button("negative");
        hosts.cloud.setCreationLocked(true);
        agreeTerms();
        awaits(R.string.createAccountLockedMessage);
        assertFalse(hosts.cloud.hasAccount("other" + taken));
    }

    @Test
    public void logInRefusals() {
        String email = account(true);
        openCloudSettings(home());
        logIn(email, "Wrong123!");
        awaits(R.string.invalidEmailOrPasswordMessage);
        device.button("negative");
        hosts.cloud.lock(email);
        enter(4, PW);
        device.item(5);
        awaits(R.string.temporalyLocked);
    }

    @Test
    public void logInRegistersTheServerOnceActivated() {
        String email = account(false);
        Connection c = home();
        hosts.cloud.setArchive(("VPN archive of " + email).getBytes(StandardCharsets.US_ASCII));
        openCloudSettings(c);
        logIn(email, PW);
        awaits(R.string.accountNotActivated);
        // resending the activation runs off the UI thread and ends its progress
        device.button("negative");
        assertTrue(device.waitFor(() -> device.dialog() == null, 5000));
        assertTrue(hosts.cloud.getRequests().contains("GET /api/account/resendActivationEmail?email=" + email.replace("@", "%40")));
        hosts.cloud.activate(email);
        device.item(5);
        awaits(R.string.serverRegistered);
        device.button("positive");
        assertTrue(device.waitFor(() -> device.top() == null, 3000));
        Connection s = stored(c);
        assertEquals(ConnectionMode.CLOUD, s.remoteAccessMode);
        assertEquals(email, s.proxy.login);
        assertEquals(PW, s.proxy.password);
        assertEquals(hosts.relay.getPort(), s.proxy.primaryPort);
        assertEquals(c.deviceUUID, hosts.cloud.getServers(email).get(0).uuid());
        assertEquals("VPN archive of " + email, new String(hosts.home.getLastArchive(), StandardCharsets.US_ASCII));
    }

    @Test
    public void logInAttachesAnAlreadyRegisteredServer() {
        String email = account(true);
        Connection c = home();
        hosts.cloud.registerServer(email, "Home", c.deviceUUID, c.lanAddress, true);
        openCloudSettings(c);
        logIn(email, PW);
        awaits(R.string.serverRegistered);
        device.button("positive");
        assertTrue(device.waitFor(() -> device.top() == null, 3000));
        assertEquals(ConnectionMode.CLOUD, stored(c).remoteAccessMode);
        assertEquals(email, stored(c).proxy.login);
        for (String r : hosts.cloud.getRequests()) assertFalse(r, r.contains("register?") && r.contains(c.deviceUUID));
    }

    @Test
    public void resetPassword() {
        String email = account(true);
        openCloudSettings(home());
        enter(3, email);
        device.item(7);
        awaits(R.string.resetPasswordCheckEmail);
        device.button("negative");
        enter(3, "nobody@example.com");
        device.item(7);
        awaits(R.string.accountNotFound);
    }

    /** A connection to the home server as a registration leaves it: the home server registered with the account, its proxy profile stored. */
    Connection registered(String email, ConnectionMode mode) {
        Connection c = new Connection();
        c.label = "Home";
        c.password = hosts.home.getPassword();
        c.deviceUUID = hosts.home.getUuid();
        c.proxySupport = true;
        c.remoteAccessMode = mode;
        hosts.cloud.registerServer(email, "Home", c.deviceUUID, hosts.home.getAddress(), true);
        c.proxy = new ProxyProfile();
        c.proxy.vpnIp = "127.0.0.1";
        c.proxy.primaryIp = "127.0.0.1";
        c.proxy.primaryPort = hosts.relay.getPort();
        c.proxy.login = email;
        c.proxy.password = PW;
        ConnectionStore store = new ConnectionStore(device.app());
        store.insert(c);
        store.insertProxy(c);
        return c;
    }

    PanelsActivity openPanels(Connection c) {
        Intent i = new Intent(device.app(), PanelsActivity.class);
        i.putExtra("connectionId", c.id);
        return (PanelsActivity) device.start(PanelsActivity.class, i);
    }

    String statusColour() {
        return String.format("%06x", ((ColorDrawable) device.find("connectionStatus").getBackground()).getColor() & 0xffffff);
    }

    @Test
    public void serverListAddsACloudServer() {
        String email = account(true);
        hosts.cloud.registerServer(email, "Home", hosts.home.getUuid(), hosts.home.getAddress(), true);
        hosts.cloud.registerServer(email, "Cottage", UUID.randomUUID().toString(), "127.0.0.1:1", false);
        device.start(ConnectionListActivity.class, null);
        device.click("Add new connection");
        device.item(1);
        assertTrue(device.top() instanceof ServerCloudListActivity);
        enter(0, email);
        enter(1, PW);
        device.item(2);
        ListView list = (ListView) device.find("serverConfigurationItems");
        assertTrue(device.waitFor(() -> list.getAdapter().getCount() == 5, 10000));
        // each server with its online state
        assertEquals("Home | " + hosts.home.getUuid() + " | #00ff00", row(list, 3));
        assertTrue(row(list, 4), row(list, 4).startsWith("Cottage | ") && row(list, 4).endsWith("#ff0000"));
        device.item(3);
        assertTrue(device.waitFor(() -> device.findAll("passwordText").size() == 1, 10000));
        device.type("passwordText", hosts.home.getPassword());
        device.button("positive");
        assertTrue(device.describe(), device.waitFor(() -> device.top() instanceof PanelsActivity, 10000));
        Connection added = ((PanelsActivity) device.top()).currentConnection;
        assertEquals("Home", added.label);
        assertEquals(ConnectionMode.CLOUD, added.remoteAccessMode);
        assertEquals(email, stored(added).proxy.login);
        assertEquals(hosts.relay.getPort(), stored(added).proxy.primaryPort);
        assertTrue(device.describe(), device.waitFor(() -> ((PanelsActivity) device.top()).panelController.getSelectedItem() != null, 20000));
    }

    /** A server row of the cloud list: name | uuid | colour of its online light. */
    static String row(ListView list, int n) {
        android.view.View v = list.getAdapter().getView(n, null, list);
        return ((TextView) v.findViewById(R.id.itemName2)).getText() + " | " + ((TextView) v.findViewById(R.id.itemValue2)).getText()
                + " | #" + String.format("%06x", ((ColorDrawable) v.findViewById(R.id.itemIcon2).getBackground()).getColor() & 0xffffff);
    }

    @Test
    public void remoteAccessFromTheConnectionsMenu() {
        Connection c = registered(account(true), ConnectionMode.DISABLED);
        c.lanAddress = hosts.home.getAddress();
        new ConnectionStore(device.app()).update(c);
        PanelsActivity panels = openPanels(c);
        assertTrue(device.waitFor(() -> panels.currentConnection != null && panels.currentConnection.addressType == 1, 10000));
        device.menu("menuShowConnections");
        device.find(device.app().getString(R.string.enableRemoteAccess));
        device.item(0);
        assertTrue(device.waitFor(() -> panels.currentConnection.remoteAccessMode == ConnectionMode.CLOUD, 10000));
        device.menu("menuShowConnections");
        device.find(device.app().getString(R.string.disableRemoteAccess));
        device.item(0);
        assertEquals(ConnectionMode.DISABLED, panels.currentConnection.remoteAccessMode);
    }

    @Test
    public void requestsGoThroughTheRelay() {
        String email = account(true);
        Connection c = registered(email, ConnectionMode.CLOUD);
        device.noWifi(true);
        PanelsActivity panels = openPanels(c);
        // the relay library's licence check refuses: the cloud route fails as the app makes it fail
        assertTrue(device.waitFor(() -> statusColour().equals("ff0000"), 10000));
        assertFalse(hosts.relay.getLogins().contains(email + ":" + PW));
        // past the check, a request goes through the SOCKS5 relay to the home server
        panels.networkController.getRequestQueue().chilkatClient = new com.chilkatsoft.a_2();
        assertTrue(device.waitFor(() -> hosts.relay.getLogins().contains(email + ":" + PW), 15000));
        assertTrue(hosts.relay.getTargets().contains("127.0.0.1:443"));
        assertTrue(device.describe(), device.waitFor(() -> panels.panelController.getSelectedItem() != null, 20000));
    }

    /** DiagnosticsTask checks the relay on port 1080, where the start's relay listens; the tests' relay has a free port. */
    static standin.SocksRelay relayOn1080;

    @Test
    public void diagnosticsWhenTheCloudRouteFails() throws Exception {
        synchronized (CloudJobsTest.class) {
            if (relayOn1080 == null) {
                relayOn1080 = new standin.SocksRelay(1080, "", "");
                try {
                    relayOn1080.start();
                } catch (java.net.BindException e) {
                    // another relay of this JVM listens there already
                }
            }
        }
        Connection c = registered(account(true), ConnectionMode.CLOUD);
        device.noWifi(true);
        openPanels(c);
        assertTrue(device.waitFor(() -> statusColour().equals("ff0000"), 10000));
        // a tap on the status bar: network (the internet check of config.json), relay and server lights
        device.click("connectionsSwipeView");
        assertTrue(device.waitFor(() -> device.findAll("diagnosticServerIcon").size() == 1, 20000));
        for (String light : new String[] {"diagnosticNetworkIcon", "diagnosticProxyIcon", "diagnosticServerIcon"}) {
            assertEquals(light, 0xff00ff00, ((ColorDrawable) device.find(light).getBackground()).getColor());
        }
        hosts.cloud.setConnected(c.deviceUUID, false);
        device.button("positive");
        device.click("connectionsSwipeView");
        assertTrue(device.waitFor(() -> device.findAll("diagnosticServerIcon").size() == 1, 20000));
        assertEquals(0xffff0000, ((ColorDrawable) device.find("diagnosticServerIcon").getBackground()).getColor());
    }

    void refused(int message) {
        device.item(5);
        awaits(message);
        device.button("negative");
    }

    void agreeTerms() {
        device.item(5);
        assertTrue(device.waitFor(() -> device.findAll("termsText").size() == 1, 10000));
        device.button("positive");
    }
}
