/*
 * The cloud starts before the relay, whose login check looks up the cloud's accounts, and the home
 * server after the relay, so that port 443 can be mapped to the home server's real port; announce
 * runs last, once the cloud already holds the relay address and the resource list.
 */
package standin;

/**
 * Part of the stand-in servers, not app code: starts the home server, the cloud, the camera and
 * the SOCKS5 relay on this machine and joins them as the real ones are joined: the home server
 * lists the camera, the cloud hands out the relay (and lists the home server's icons and skins as
 * its resources), and the relay's targets (the VPN address
 * 127.0.0.1, ports 80 and 443) reach the camera and the home server. The relay accepts the
 * cloud's accounts (its login is the account's e-mail and password).
 */
public final class Hosts {
    /** The cloud's port is the one in the app's assets/config.json. */
    public static final int CLOUD_PORT = 8443;
    public static final String CAMERA_USER = "admin";
    public static final String CAMERA_PASSWORD = "admin";

    private static Hosts shared;

    public final HomeServer home;
    public final CloudServer cloud;
    public final CameraServer camera;
    public final SocksRelay relay;

    private Hosts(int homePort, int cameraPort, int relayPort) throws Exception {
        cloud = new CloudServer(CLOUD_PORT);
        cloud.start();
        camera = new CameraServer(cameraPort, CAMERA_USER, CAMERA_PASSWORD);
        camera.start();
        relay = new SocksRelay(relayPort, "", "");
        relay.setLoginCheck((user, password) -> cloud.hasAccount(user) && password.equals(cloud.getPassword(user)));
        relay.start();
        relay.mapPort(80, camera.getPort());
        home = new HomeServer(homePort);
        home.start();
        relay.mapPort(443, home.getPort());
        home.setCameraAddress("http://127.0.0.1:" + camera.getPort());
        cloud.setRelay("127.0.0.1", "127.0.0.1", relay.getPort(), "", 0);
        java.util.List<String> resources = new java.util.ArrayList<>();   // the cloud's resource list: the home server's files
        for (String path : home.getResourcePaths()) resources.add("http://" + home.getAddress() + path);
        cloud.setResources(resources);
        home.announce();
    }

    /** The stand-ins for the start, on fixed ports a person can type. */
    public static Hosts startFixed() throws Exception {
        return new Hosts(9443, 8081, 1080);
    }

    /** The stand-ins shared by all tests of this JVM, on free ports (the cloud on its fixed one). */
    public static synchronized Hosts get() throws Exception {
        if (shared == null) shared = new Hosts(0, 0, 0);
        return shared;
    }

    public void stopAll() {
        home.stop();
        camera.stop();
        relay.stop();
        cloud.stop();
    }

    public String describe() {
        return "stand-ins: home server " + home.getAddress() + " (password " + home.getPassword() + ", UUID " + home.getUuid()
                + "), cloud https://127.0.0.1:" + CLOUD_PORT + "/api/, camera http://127.0.0.1:" + camera.getPort()
                + " (login " + CAMERA_USER + "/" + CAMERA_PASSWORD + "), SOCKS5 relay 127.0.0.1:" + relay.getPort();
    }
}
