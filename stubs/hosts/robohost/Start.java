package robohost;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start, not app code: runs the app for a person under Robolectric with the stand-in servers
 * (main → JUnitCore → AppShell). Arguments: none.
 */
public class Start {
    /** The Wi-Fi network the device is on at start. */
    static final String ssid = "HomeWiFi";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("java.awt.headless", "true");
        Result r = new JUnitCore().run(AppShell.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
