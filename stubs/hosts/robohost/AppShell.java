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
            "  back                       the back key",
            "  wait S                     let S seconds pass",
            "  png FILE                   write a screenshot",
            "  wifi SSID | wifi off | mobile | offline    the device's network",
            "  boot                       the device has booted (boot broadcast)",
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
                        device.touch("panelsView", f(w[1]), f(w[2]), f(w[1]), f(w[2]), 60);
                        break;
                    case "longpress":
                        device.touch("panelsView", f(w[1]), f(w[2]), f(w[1]), f(w[2]), 1200);
                        break;
                    case "swipe":
                        device.touch("panelsView", f(w[1]), f(w[2]), f(w[3]), f(w[4]), 300);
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
                    default:
                        System.out.println("? " + w[0] + " (type help)");
                        continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            device.pump(300);
            System.out.print(device.describe());
        }
    }

    private static String rest(String[] w, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(w, from, w.length));
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }
}
