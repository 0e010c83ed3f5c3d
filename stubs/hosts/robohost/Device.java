/*
 * Plays Android's activity manager and its user with one stack of Robolectric controllers. Unlike
 * Android, it looks only at the CLEAR_TOP and SINGLE_TOP intent flags and ignores launch modes
 * declared in the manifest, task affinities and flags such as NEW_TASK or CLEAR_TASK. Every start
 * that is not cleared down to an existing entry pushes a new instance onto the single stack.
 * Closing everything destroys each activity in turn, whereas Android calls no onDestroy when it
 * kills the process.
 */
package robohost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Part of the start and the tests, not app code: plays the Android device and its user for the
 * app running under Robolectric. It keeps the activity stack (starts, results, finishes, the
 * CLEAR_TOP and SINGLE_TOP flags, starts from receivers), lets real time pass on the main looper,
 * plays the network state and the accelerometer, and reads and acts on what the screen shows (views, dialogs, toasts).
 */
public final class Device {
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Entry parent;
        final int requestCode;
        final Intent intent;

        Entry(ActivityController<? extends Activity> controller, Entry parent, int requestCode, Intent intent) {
            this.controller = controller;
            this.activity = controller.get();
            this.parent = parent;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final ArrayDeque<Entry> stack = new ArrayDeque<>();
    private int toastsSeen;

    /** A new device runs a freshly started app: the app's process-wide state starts empty. It has an accelerometer. */
    public Device() {
        if (sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        org.robolectric.util.ReflectionHelpers.setStaticField(eu.evlavan.homer.SettingsProvider.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(eu.evlavan.homer.AppPreferences.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(eu.evlavan.homer.connection.ApiClient.class, "token", "");
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity on top of the stack, as a launcher or another app would. */
    public Activity start(Class<? extends Activity> cls, Intent intent) {
        Intent i = intent != null ? intent : new Intent(app(), cls);
        launch(cls, i, null, -1);
        pump(100);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().activity;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        Activity a = top();
        return cls.isInstance(a) ? (T) a : null;
    }

    /** Lets ms of real time pass: the main looper and the clock follow, and the stack follows the app. */
    public void pump(long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            follow();
        } while (System.nanoTime() < end);
    }

    /** Pumps until the condition holds or ms pass; returns the condition. */
    public boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            pump(20);
        }
        return true;
    }

    private void launch(Class<? extends Activity> cls, Intent intent, Entry parent, int requestCode) {
        // SINGLE_TOP is read only inside this CLEAR_TOP branch. A SINGLE_TOP start of the class
        // already on top therefore builds a second instance here, while Android would hand the
        // intent to the existing activity through onNewIntent.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            Entry existing = null;
            for (Entry e : stack) {
                if (e.activity.getClass() == cls) {
                    existing = e;
                    break;
                }
            }
            if (existing != null) {
                while (stack.peek() != existing) destroy(stack.pop());
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    existing.controller.newIntent(intent);
                    existing.controller.restart().resume();
                    return;
                }
                destroy(stack.pop());
            }
        }
        if (!stack.isEmpty()) {
            Entry below = stack.peek();
            // The activity below is paused and stopped before the new one is even built. Android
            // pauses it, creates and resumes the new activity, and only then stops the old one.
            // App code that depends on that interleaving sees a different order here.
            below.controller.pause().stop();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.push(new Entry(c, parent, requestCode, intent));
        c.setup();
    }

    private static void destroy(Entry e) {
        try {
            if (!e.activity.isDestroyed()) e.controller.pause().stop().destroy();
        } catch (RuntimeException ex) {
            System.out.println("! while closing " + e.activity.getClass().getSimpleName() + ": " + ex);
        }
    }

    /** Follows what the app asked for: new activities, finished ones and their results. */
    public void follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Entry e : new ArrayList<>(stack)) {
                ShadowActivity.IntentForResult next = shadowOf(e.activity).getNextStartedActivityForResult();
                if (next != null) {
                    shadowOf(app()).getNextStartedActivity(); // the same start, also listed for the app
                    launch(classOf(next.intent), next.intent, e, next.requestCode);
                    changed = true;
                    break;
                }
            }
            if (changed) continue;
            Intent fromApp = shadowOf(app()).getNextStartedActivity();
            if (fromApp != null) {
                launch(classOf(fromApp), fromApp, null, -1);
                shadowOf(stack.peek().activity).getNextStartedActivityForResult(); // the same start, listed for results too
                changed = true;
                continue;
            }
            for (Iterator<Entry> it = stack.iterator(); it.hasNext(); ) {
                Entry e = it.next();
                if (e.activity.isFinishing() || e.activity.isDestroyed()) {
                    boolean wasTop = e == stack.peek();
                    it.remove();
                    if (e.requestCode >= 0 && e.parent != null && stack.contains(e.parent)) {
                        shadowOf(e.parent.activity).receiveResult(e.intent, shadowOf(e.activity).getResultCode(),
                                shadowOf(e.activity).getResultIntent());
                    }
                    // The finished activity is paused, stopped and destroyed before the one below
                    // is restarted and resumed. Android does it the other way round: it resumes
                    // the activity below first and only then stops and destroys the finished one.
                    destroy(e);
                    if (wasTop && !stack.isEmpty()) stack.peek().controller.restart().resume();
                    changed = true;
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /* The network, as the device reports it. */

    /** Connected to the Wi-Fi network ssid (its IP 127.0.0.1), which is then among the configured networks. */
    public void wifi(String ssid) {
        network(true, false);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo s = shadowOf(info);
        s.setSSID(ssid); // getSSID() adds the quotes
        boolean known = false;
        for (android.net.wifi.WifiConfiguration c : wifiManager().getConfiguredNetworks()) known |= c.SSID.equals("\"" + ssid + "\"");
        if (!known) {
            android.net.wifi.WifiConfiguration c = new android.net.wifi.WifiConfiguration();
            c.SSID = "\"" + ssid + "\"";
            wifiManager().addNetwork(c);
        }
        s.setRssi(-55);
        s.setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        try {
            s.setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        wifiManager().setWifiEnabled(true);
        shadowOf(wifiManager()).setConnectionInfo(info);
    }

    /** Wi-Fi off; mobile data on or off. */
    public void noWifi(boolean mobile) {
        network(false, mobile);
        wifiManager().setWifiEnabled(false);
        shadowOf(wifiManager()).setConnectionInfo(ShadowWifiInfo.newInstance());
    }

    private void network(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo w = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo m = ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi ? w : mobile ? m : null); // first: null clears the per-type infos
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
    }

    public WifiManager wifiManager() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    private SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The accelerometer reads x, y, z (m/s²; lying flat face up is 0 0 9.8): one reading to the app's listeners. */
    public void tilt(float x, float y, float z) {
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Sends exactly one event to the listeners. A real accelerometer keeps reporting at the
        // rate the listener asked for, so here a listener sees no further readings until the next
        // tilt call.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, z}).build());
        pump(100);
    }

    /** The device has booted. */
    public void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump(100);
    }

    /* What the screen shows. */

    /** The dialog on top, if one is showing. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Toasts shown since the last call. */
    public List<String> newToasts() {
        List<String> out = new ArrayList<>();
        List<android.widget.Toast> all = shadowOf(app()).getShownToasts();
        for (int i = toastsSeen; i < all.size(); i++) {
            Object text = org.robolectric.util.ReflectionHelpers.getField(shadowOf(all.get(i)), "text");
            out.add(String.valueOf(text));
        }
        toastsSeen = all.size();
        return out;
    }

    /** Views with this id name or this text, in the dialog on top first, then in the activity. */
    public List<View> findAll(String target) {
        List<View> out = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) collect(d.getWindow().getDecorView(), target, out);
        if (out.isEmpty() && top() != null) collect(top().getWindow().getDecorView(), target, out);
        return out;
    }

    /** The view named target; "name#2" is the third view of that name. */
    public View find(String target) {
        int index = 0;
        int hash = target.lastIndexOf('#');
        if (hash > 0) {
            index = Integer.parseInt(target.substring(hash + 1));
            target = target.substring(0, hash);
        }
        List<View> all = findAll(target);
        if (all.size() <= index) throw new IllegalArgumentException("no view " + target + (index > 0 ? "#" + index : ""));
        return all.get(index);
    }

    private void collect(View v, String target, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (target.equals(idName(v)) || (v instanceof TextView && target.equals(String.valueOf(((TextView) v).getText())))) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), target, out);
        }
    }

    String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() == 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /* What the user does. */

    /** Clicks a view (a list row is clicked through its list). */
    public void click(String target) {
        View v = find(target);
        if (!v.performClick()) {
            View child = v;
            for (View p = parentOf(v); p != null; child = p, p = parentOf(p)) {
                if (p instanceof AbsListView) {
                    AbsListView list = (AbsListView) p;
                    int pos = list.getPositionForView(child);
                    list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
                    break;
                }
                if (p.performClick()) break;
            }
        }
        pump(100);
    }

    private static View parentOf(View v) {
        return v.getParent() instanceof View ? (View) v.getParent() : null;
    }

    /** Picks item n of the dialog's list, or of the activity's first list. */
    public void item(int n) {
        Dialog d = dialog();
        ListView list = null;
        if (d instanceof AlertDialog) list = ((AlertDialog) d).getListView();
        if (list == null) list = firstList(top().getWindow().getDecorView());
        if (list == null) throw new IllegalArgumentException("no list on screen");
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        if (row == null) row = list.getAdapter().getView(n, null, list);
        if (!list.performItemClick(row, n, list.getItemIdAtPosition(n))) {
            View c = clickableIn(row);
            if (c != null) c.performClick();
        }
        pump(100);
    }

    /** A list row that takes its clicks itself (no item listener): its first shown view with a click listener. */
    private static View clickableIn(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickableIn(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    private static ListView firstList(View v) {
        if (v instanceof ListView && v.getVisibility() == View.VISIBLE) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = firstList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Presses the dialog's button: positive, negative or neutral. */
    public void button(String which) {
        Dialog d = dialog();
        if (!(d instanceof AlertDialog)) throw new IllegalArgumentException("no alert dialog on screen");
        int b = which.startsWith("pos") ? AlertDialog.BUTTON_POSITIVE : which.startsWith("neg") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        View button = ((AlertDialog) d).getButton(b);
        if (button == null || button.getVisibility() != View.VISIBLE) throw new IllegalArgumentException("no " + which + " button");
        button.performClick();
        pump(100);
    }

    /** Types text into an edit field (replacing what it held). */
    public void type(String target, String text) {
        View v = find(target);
        if (!(v instanceof EditText)) throw new IllegalArgumentException(target + " is not a text field");
        v.requestFocus();
        ((EditText) v).setText(text);
        pump(50);
    }

    /** The keyboard's Done key in an edit field. */
    public void done(String target) {
        View v = find(target);
        ((TextView) v).onEditorAction(EditorInfo.IME_ACTION_DONE);
        pump(100);
    }

    /** The back key: closes the dialog on top, else goes back in the activity. */
    public void back() {
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
        } else if (top() != null) {
            Activity a = top();
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            if (a.dispatchKeyEvent(down)) a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); // as a key press: onKeyDown, onKeyUp → onBackPressed
            else a.onBackPressed();
        }
        pump(100);
    }

    /** A finger on a view at (x, y) in its own coordinates, moved to (x2, y2) over ms, then lifted. */
    public void touch(String target, float x, float y, float x2, float y2, long ms) {
        View v = find(target);
        // The person sees the screen before touching it: Robolectric lays views out but never draws them.
        View root = top().getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = (int) Math.max(1, ms / 20);
        for (int i = 1; i <= steps; i++) {
            pump(ms / steps);
            float f = i / (float) steps;
            v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (x2 - x) * f, y + (y2 - y) * f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
        pump(100);
    }

    /* Printing the screen. */

    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        if (a == null) return "(no activity: the app is closed)\n";
        sb.append("=== ").append(a.getClass().getSimpleName()).append(" \"").append(a.getTitle()).append("\"\n");
        dump(a.getWindow().getDecorView().findViewById(android.R.id.content), "  ", sb);
        Dialog d = dialog();
        if (d != null) {
            sb.append("--- dialog");
            CharSequence title = shadowOf(d).getTitle();
            if (title != null && title.length() > 0) sb.append(" \"").append(title).append('"');
            sb.append('\n');
            if (d instanceof AlertDialog) {
                ShadowAlertDialog s = shadowOf((AlertDialog) d);
                if (s.getMessage() != null) sb.append("  message: ").append(s.getMessage()).append('\n');
                Adapter items = ((AlertDialog) d).getListView() != null ? ((AlertDialog) d).getListView().getAdapter() : null;
                if (items != null) {
                    for (int i = 0; i < items.getCount(); i++) {
                        Object o;
                        try {
                            o = items.getItem(i);
                        } catch (RuntimeException e) {   // an adapter that only makes views (no items)
                            o = null;
                        }
                        String text = o instanceof CharSequence ? o.toString() : texts(items.getView(i, null, ((AlertDialog) d).getListView()));
                        sb.append("  item ").append(i).append(": ").append(text).append('\n');
                    }
                }
                if (s.getView() != null) dump(s.getView(), "  ", sb);
                String[] names = {"positive", "negative", "neutral"};
                int[] ids = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
                for (int i = 0; i < 3; i++) {
                    View b = ((AlertDialog) d).getButton(ids[i]);
                    if (b != null && b.getVisibility() == View.VISIBLE) sb.append("  [").append(names[i]).append("] \"").append(((TextView) b).getText()).append("\"\n");
                }
            } else {
                dump(d.getWindow().getDecorView(), "  ", sb);
            }
        }
        for (String t : newToasts()) sb.append("*** toast: ").append(t).append('\n');
        return sb.toString();
    }

    private String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText());
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) { // a hidden row variant shows nothing
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        }
        return sb.toString();
    }

    private void dump(View v, String indent, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        boolean plainGroup = v instanceof ViewGroup && idName(v) == null && !(v instanceof AbsListView) && !v.isClickable();
        String next = indent;
        if (!plainGroup) {
            sb.append(indent).append(v.getClass().getSimpleName());
            String id = idName(v);
            if (id != null) sb.append(" #").append(id);
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                boolean hidden = v instanceof EditText && (((EditText) v).getInputType() & 0xfff) == (android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                sb.append(" \"").append(hidden ? "****" : ((TextView) v).getText()).append('"');
            }
            if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
            if (v.isClickable() && !(v instanceof TextView)) sb.append(" (clickable)");
            Object surface = v instanceof android.view.SurfaceView ? org.robolectric.shadow.api.Shadow.extract(v) : null;
            if (surface instanceof DeviceSurfaceView) sb.append(" (").append(((DeviceSurfaceView) surface).getPosted()).append(" pictures shown)");
            if (!(v instanceof ViewGroup) && !(v instanceof TextView) && v.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
                sb.append(String.format(" colour #%06x", ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor() & 0xffffff));
            }
            sb.append('\n');
            next = indent + "  ";
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), next, sb);
        }
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
            AbsListView l = (AbsListView) v;
            int from = l.getFirstVisiblePosition() + l.getChildCount();
            for (int i = from; i < l.getAdapter().getCount(); i++) {
                sb.append(next).append("(below, item ").append(i).append(") ").append(texts(l.getAdapter().getView(i, null, l))).append('\n');
            }
        }
    }

    /** The options menu's items: id name and title. */
    public String menu() {
        Activity a = top();
        android.view.Menu m = new org.robolectric.fakes.RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        StringBuilder sb = new StringBuilder("  [menu]");
        for (int i = 0; i < m.size(); i++) {
            android.view.MenuItem item = m.getItem(i);
            if (!item.isVisible()) continue;
            String name;
            try {
                name = a.getResources().getResourceEntryName(item.getItemId());
            } catch (RuntimeException e) {
                name = "#" + item.getItemId();
            }
            sb.append(' ').append(name).append("=\"").append(item.getTitle()).append('"').append(item.isEnabled() ? "" : "(off)");
        }
        pump(50);
        return sb.toString();
    }

    /** Picks an options menu item by its id name. */
    public void menu(String idName) {
        Activity a = top();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no menu item " + idName);
        shadowOf(a).clickMenuItem(id);
        pump(100);
    }

    /** Writes a PNG of the screen: the activity and the dialog on top. */
    public String png(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Bitmap window = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        surfaces(root, c);   // under the window, which is clear where a SurfaceView lies
        c.drawBitmap(window, 0, 0, null);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            c.save();
            c.translate(Math.max(0, (b.getWidth() - dv.getWidth()) / 2f), Math.max(0, (b.getHeight() - dv.getHeight()) / 2f));
            dv.draw(c);
            c.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file + " " + b.getWidth() + "x" + b.getHeight();
    }

    private static void surfaces(View v, Canvas c) {
        if (v.getVisibility() != View.VISIBLE) return;
        Object s = v instanceof android.view.SurfaceView ? org.robolectric.shadow.api.Shadow.extract(v) : null;
        if (s instanceof DeviceSurfaceView && ((DeviceSurfaceView) s).getShown() != null) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            c.drawBitmap(((DeviceSurfaceView) s).getShown(), at[0], at[1], null);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i), c);
        }
    }

    /** Closes every activity, as when the process ends. */
    public void closeAll() {
        while (!stack.isEmpty()) destroy(stack.pop());
        ShadowLooper.idleMainLooper();
    }

    static {
        Looper.getMainLooper();
    }
}
