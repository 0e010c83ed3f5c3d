/*
 * Runs the app interactively under Robolectric. run() starts Hosts on fixed addresses, puts the
 * device on Start.ssid, opens PanelsActivity, then loops over commands that a daemon thread queues
 * from standard input, pumping the device 20 ms between polls so the app keeps running while it
 * waits. Each command maps to a Device or Hosts call, after which the loop pumps 300 ms and prints
 * the screen; help, hosts, png, a bare menu, server get/log and unknown words print only. End of
 * input queues "quit", which closes all screens and stops the servers.
 */
package robohost;

import eu.evlavan.homer.HomerTestRunner;
import eu.evlavan.homer.PanelsActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Part of the start, not app code and not a test: runs the app for a person under Robolectric
 * (its host here) against the stand-in servers, started by {@link Start#main}. It prints what the
 * screen shows and reads commands from standard input (see HELP).
 */
@RunWith(HomerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppShell {
    static final String HELP = String.join("\n",
            "commands:",
            "  show                       print the screen again",
            "  menu                       list the options menu;  menu ID  picks an item",
            "  click ID|TEXT[#N]          click a view by id name or by its text (#N: the Nth of them)",
            "  item N                     pick item N of the dialog's list (or the screen's list)",
            "  button positive|negative|neutral   press a dialog button",
            "  type ID|TEXT WORDS...      type into an edit field;  done ID  presses the keyboard's Done",
            "  tap X Y | longpress X Y | swipe X1 Y1 X2 Y2    touch the panels (pixels in the panels view)",
            "  tap X Y ID | swipe X1 Y1 X2 Y2 ID              touch another view (e.g. seekBar)",
            "  launch                     open the app (PanelsActivity) from the launcher",
            "  open ACTIVITY key=value... start an activity of the app with extras (numbers as long), e.g. open ServerLanPasswordChangeActivity connectionId=1",
            "  back                       the back key",
            "  wait S                     let S seconds pass",
            "  png FILE                   write a screenshot",
            "  wifi SSID | wifi off | mobile | offline    the device's network",
            "  boot                       the device has booted (boot broadcast)",
            "  tilt X Y Z                 the accelerometer reads X Y Z (m/s², flat face up: 0 0 9.8)",
            "  server down|up | server version N   the home server stops/starts answering (and announcing); changes its project",
            "  server files off|on | server set ID 0xNNNN   its icon and skin files go missing/come back; a cell's value changes",
            "  server get ID | server log N   a cell's value; the last N requests the home server got",
            "  server uuid U              the home server answers as another server (UUID U)",
            "  camera down|up             the camera stops/starts answering",
            "  cloud activate|lock EMAIL  the cloud activates or locks an account",
            "  hosts                      the stand-in servers' addresses",
            "  quit");

    @Test
    public void run() throws Exception {
        standin.Hosts hosts = standin.Hosts.startFixed();
        Device device = new Device();
        device.wifi(Start.ssid);
        System.out.println(hosts.describe());
        System.out.println("(type help for the commands)");
        device.start(PanelsActivity.class, null);
        device.pump(1500);
        System.out.print(device.describe());

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception e) {
                // end of input
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            System.out.print("cmd> ");
            System.out.flush();
            String line = null;
            while (line == null) {
                line = lines.poll(20, TimeUnit.MILLISECONDS);
                device.pump(20);
            }
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            try {
                switch (w[0]) {
                    case "quit":
                        device.closeAll();
                        hosts.stopAll();
                        return;
                    case "help":
                        System.out.println(HELP);
                        continue;
                    case "hosts":
                        System.out.println(hosts.describe());
                        continue;
                    case "show":
                        break;
                    case "menu":
                        if (w.length == 1) {
                            System.out.println(device.menu());
                            continue;
                        }
                        device.menu(w[1]);
                        break;
                    case "click":
                        device.click(rest(w, 1));
                        break;
                    case "item":
                        device.item(Integer.parseInt(w[1]));
                        break;
                    case "button":
                        device.button(w[1]);
                        break;
                    case "type":
                        device.type(w[1], rest(w, 2));
                        break;
                    case "done":
                        device.done(w[1]);
                        break;
                    case "tap":
                        device.touch(w.length > 3 ? w[3] : "panelsView", f(w[1]), f(w[2]), f(w[1]), f(w[2]), 60);
                        break;
                    case "longpress":
                        device.touch("panelsView", f(w[1]), f(w[2]), f(w[1]), f(w[2]), 1200);
                        break;
                    case "swipe":
                        device.touch(w.length > 5 ? w[5] : "panelsView", f(w[1]), f(w[2]), f(w[3]), f(w[4]), 300);
                        break;
                    case "back":
                        device.back();
                        break;
                    case "wait":
                        device.pump((long) (Double.parseDouble(w[1]) * 1000));
                        break;
                    case "png":
                        System.out.println("> wrote " + device.png(w[1]));
                        continue;
                    case "wifi":
                        if (w.length > 1 && w[1].equals("off")) device.noWifi(true);
                        else device.wifi(w.length > 1 ? w[1] : Start.ssid);
                        break;
                    case "mobile":
                        device.noWifi(true);
                        break;
                    case "offline":
                        device.noWifi(false);
                        break;
                    case "boot":
                        device.boot();
                        break;
                    case "tilt":
                        device.tilt(f(w[1]), f(w[2]), f(w[3]));
                        break;
                    case "launch":
                        device.start(PanelsActivity.class, null);
                        break;
                    case "open":
                        device.start(activity(w[1]), extras(w));
                        break;
                    case "server":
                        if (w[1].equals("version")) {
                            hosts.home.setProjectVersion(Integer.parseInt(w[2]));
                        } else if (w[1].equals("files")) {
                            hosts.home.setFilesAvailable(w[2].equals("on"));
                        } else if (w[1].equals("set")) {
                            hosts.home.setValue(w[2], Integer.decode(w[3]));
                        } else if (w[1].equals("uuid")) {
                            hosts.home.setUuid(w[2]);
                        } else if (w[1].equals("get")) {
                            System.out.printf("> %s = 0x%04x (%s)%n", w[2], hosts.home.getValue(w[2]), hosts.home.getValueString(w[2]));
                            continue;
                        } else if (w[1].equals("log")) {
                            java.util.List<String> log = hosts.home.getRequestLog();
                            for (String l : log.subList(Math.max(0, log.size() - Integer.parseInt(w[2])), log.size())) System.out.println("> " + l);
                            continue;
                        } else {
                            boolean up = w[1].equals("up");
                            hosts.home.setAvailable(up);
                            if (up) hosts.home.announce(); else hosts.home.unannounce();
                        }
                        break;
                    case "camera":
                        hosts.camera.setAvailable(w[1].equals("up"));
                        break;
                    case "cloud":
                        if (w[1].equals("activate")) hosts.cloud.activate(w[2]); else hosts.cloud.lock(w[2]);
                        break;
                    default:
                        System.out.println("? " + w[0] + " (type help)");
                        continue;
                }
            } catch (RuntimeException | java.io.IOException e) {
                System.out.println("! " + e);
            }
            device.pump(300);
            System.out.print(device.describe());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Activity> activity(String name) {
        try {
            return (Class<? extends android.app.Activity>) Class.forName("eu.evlavan.homer." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no activity " + name);
        }
    }

    /** The intent of "open NAME key=value...": a number is put as a long, anything else as a string. */
    private static android.content.Intent extras(String[] w) {
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), activity(w[1]));
        for (int i = 2; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Long.parseLong(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        return intent;
    }

    private static String rest(String[] w, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(w, from, w.length));
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }
}
