package eu.evlavan.homer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import eu.evlavan.homer.connection.CloudClient;
import eu.evlavan.homer.connection.ProxyProfile;
import eu.evlavan.homer.connection.VpnServer;
import eu.evlavan.homer.core.RegistrationListener;
import eu.evlavan.homer.types.ConnectionMode;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.Hosts;

/** The rules the cloud jobs rest on: the cloud API's envelope and token renewal, strong passwords, the relay route. */
@RunWith(HomerTestRunner.class)
public class CloudRulesTest {
    Hosts hosts;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        hosts = Hosts.get();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    int tokens() {
        int n = 0;
        for (String r : hosts.cloud.getRequests()) if (r.contains("generateToken")) n++;
        return n;
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheCallSentAgain() throws Exception {
        String email = "t" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        hosts.cloud.addAccount(email, "Secret123!", true);
        CloudClient cloud = new CloudClient(activity);
        assertEquals(602, cloud.login(email, "wrong"));
        assertEquals(0, cloud.login(email, "Secret123!"));
        // an account without servers: the envelope has no data array, the list is empty
        assertEquals(0, cloud.getServers().length);
        String uuid = UUID.randomUUID().toString();
        hosts.cloud.registerServer(email, "Home", uuid, hosts.home.getAddress(), true);
        // 600 in the envelope: a new token, the call again
        hosts.cloud.expireTokens();
        int before = tokens();
        VpnServer[] servers = cloud.getServers();
        assertEquals(1, servers.length);
        assertEquals(uuid, servers[0].uuid);
        assertEquals(before + 1, tokens());
        // HTTP 600 on the VPN archive: the same, and the archive reaches the home server
        Connection c = new Connection();
        c.label = "Home";
        c.deviceUUID = uuid;
        c.lanAddress = hosts.home.getAddress();
        c.password = hosts.home.getPassword();
        List<String> outcome = new ArrayList<>();
        cloud.setListener(new RegistrationListener() {
            public void onRegistered(Connection conn) { outcome.add("ok " + conn.proxy.vpnIp); }
            public void onRegistrationFailed(Connection conn, int code) { outcome.add("failed " + code); }
            public void onAccountCreated(int code) { }
        });
        hosts.cloud.setArchive(("VPN archive of " + email).getBytes());
        hosts.cloud.expireTokens();
        cloud.register(c);
        assertEquals(List.of("ok 127.0.0.1"), outcome);
        assertEquals("VPN archive of " + email, new String(hosts.home.getLastArchive()));
        assertEquals(before + 2, tokens());
        // 600 while a new token is refused (the account locked): the call gives up instead of asking again
        hosts.cloud.lock(email);
        hosts.cloud.expireTokens();
        FutureTask<VpnServer[]> call = new FutureTask<>(cloud::getServers);
        new Thread(call).start();
        assertEquals(0, call.get(10, TimeUnit.SECONDS).length);
    }

    @Test
    public void strongPasswordsByLength() {
        String[] strong = {"Ab1!x", "abcde1A", "abcd!1", "abcdefgh1", "aaaaaaaaaaab"};
        String[] weak = {"ab1!x", "Ab1xy", "abcdef1", "ABCDE1!", "abcdefghi", "ABCDEFGH1", "aaaaaaaaaaaa"};
        for (String p : strong) assertTrue(p, ValueCodec.isStrongPassword(p));
        for (String p : weak) assertFalse(p, ValueCodec.isStrongPassword(p));
    }

    @Test
    public void theCloudRouteSwitchesToTheSecondaryRelay() throws Exception {
        int dead;
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        Connection c = new Connection();
        c.label = "Home";
        c.remoteAccessMode = ConnectionMode.CLOUD;
        c.proxy = new ProxyProfile();
        c.proxy.vpnIp = "127.0.0.1";
        c.proxy.primaryIp = "127.0.0.1";
        c.proxy.primaryPort = dead;
        c.proxy.secondaryIp = "127.0.0.1";
        c.proxy.secondaryPort = hosts.relay.getPort();
        String email = "r" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        hosts.cloud.addAccount(email, "Secret123!", true);
        c.proxy.login = email;
        c.proxy.password = "Secret123!";
        RequestManager requests = new RequestManager(activity);
        // the relay library's licence check refuses: no client, the route fails
        assertFalse(requests.fetch(new ServerRequest(null, c, 32, "api/systemstatus")).success);
        requests.chilkatClient = new com.chilkatsoft.a_2();
        Result r = requests.fetch(new ServerRequest(null, c, 32, "api/systemstatus"));
        assertTrue(r.success);
        assertTrue(r.body, r.body.contains(hosts.home.getUuid()));
        assertEquals(3, r.addressType);
        // the relay that answered is primary from now on
        assertTrue(c.proxy.isSwapped());
        assertArrayEquals(new long[] {hosts.relay.getPort(), dead}, new long[] {c.proxy.primaryPort, c.proxy.secondaryPort});
    }
}
