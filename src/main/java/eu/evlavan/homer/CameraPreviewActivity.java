/*
 * Shows one camera's MJPEG stream fullscreen and sends move, pan and patrol commands to it.
 * onCreate reads the connection, camera and panel ids from the intent and asks the server for
 * status. onEvent then handles two events: event 16 syncs the address type, and event 64 picks the
 * camera from the received JSON array. startCamera then builds an MjpegClient that connects either
 * directly (type 1) or through a SOCKS proxy (type 3). sendControl maps a button code to a command
 * string, and sendCommand sends it and schedules commandRunnable to repeat it. onError chooses
 * between a delayed retry, closing the preview, or a credentials dialog whose entries are saved on
 * the next startCamera.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.miravel.camera.Base64Encoder;
import com.miravel.camera.CredentialsDialog;
import com.miravel.camera.MjpegClient;
import com.miravel.socks.ProxyConfig;
import com.miravel.socks.SocksSocket;
import com.miravel.wihome.R;

import eu.evlavan.homer.core.EventSink;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing MJPEG video from configured camera.
 */
public class CameraPreviewActivity extends Activity implements EventSink {
    /**
     * Recreated by every startCamera; null before the camera is known and after onError releases
     * it.
     */
    MjpegClient mjpegClient;
    private ConnectionStore connectionStore;
    private ServerApiClient apiClient;
    private Connection connection;
    private String cameraId = "";
    private String panelId = "";
    /**
     * Value sent with type "HEX" in every status request from requestStatus.
     */
    final String activeValue = "0x4001";
    /**
     * Delay in milliseconds before StatusRequestRunnable runs again, set by scheduleTimeout.
     */
    final long timeoutMillis = 5000;
    CredentialsDialog credentialsDialog;
    private Handler timeoutHandler = new Handler();
    /**
     * While true, sendCommand drops every command; showProgress and onError set it.
     */
    boolean progressShown = true;
    /**
     * Stream mode: 1 connects to the camera's own address, 3 goes through the SOCKS proxy, and 0
     * means not yet known, so nothing is started.
     */
    int addressType = 0;
    /**
     * Stays null until event 64 arrives; until then every onEvent call asks the server for the
     * camera config again.
     */
    JSONArray cameras = null;
    JSONObject camera = null;
    /**
     * Zero means no recent frame; onPause and onDestroy reset it so the next error closes the
     * preview instead of retrying.
     */
    long lastFrameTime = 0;
    /**
     * Set by onPause and cleared by onResume; while true, no toast is shown and no status timeout
     * is scheduled.
     */
    boolean stopped = false;
    SocksSocket socksSocket = null;
    Handler retryHandler = new Handler();
    Runnable retryRunnable = new CameraRetryRunnable(this);
    private int repeatDelay = 3000;
    /**
     * Command that commandRunnable may repeat; emptied after a stop, pan or patrol command.
     */
    String pendingCommand = "";
    Handler commandHandler = new Handler();
    Runnable commandRunnable = new CommandRepeatRunnable(this);
    /**
     * Null means there is no open command socket, so writeRequest opens a new SOCKS connection.
     */
    BufferedWriter writer = null;
    /**
     * Counts consecutive writeRequest calls that found no usable socket; the fourth one reports
     * onError(1).
     */
    private int failCount = 0;
    /**
     * A socket not written to within the last 4000 ms is treated as stale by writeRequest.
     */
    private long lastWriteTime = 0;
    /**
     * Set before the connect thread starts, so a second call does not start another connect while
     * it stays true.
     */
    boolean socksConnecting = false;
    String username = "";
    String password = "";
    /**
     * True when username and password were just entered; the next startCamera saves them under
     * this camera's keys before reading them back.
     */
    boolean credentialsDirty = false;
    /**
     * True after pan or patrol mode starts; while true, a direction code sends Stop instead of
     * moving.
     */
    boolean moving = false;
    private Handler stopHandler = new Handler();
    private Runnable stopRunnable = new StopAfterMotionRunnable(this);
    private Handler menuHandler = new Handler();
    private Runnable menuRunnable = new MenuCollapseRunnable(this);
    Handler idleHandler = new Handler();
    Runnable idleRunnable = new IdleHideRunnable(this);
    /**
     * Set only by setupControls, and only ever to true; showMenu and camMenu use these to pick
     * which buttons to show.
     */
    boolean hasFreeControls = false;
    boolean hasPanControls = false;
    boolean hasPatrolControls = false;
    /**
     * True when the camera has no usable controls; every button handler then does nothing.
     */
    boolean menuDisabled = false;

    private boolean finishRequested = false;

    /**
     * Generate an authorization header for a GET request.
     */
    private String getAuthHeader(boolean separator) {
        // Returns "" when no username is set. Otherwise it returns "Basic " plus Base64 of
        // "user:pass". With separator true, the value is prefixed by a CRLF and the header name,
        // so writeRequest can append it after "Connection: keep-alive". With separator false, the
        // bare value is returned for setRequestProperty.
        String out = "";
        if (!username.equals("")) {
            String auth = username + ":" + password;
            out = (separator ? "\r\nAuthorization: " : "") + "Basic "
                    + Base64Encoder.encode(auth.getBytes());
        }
        return out;
    }

    /**
     * Display little toast bubbles.
     */
    private void showToast(final String message) {
        // Posts to the main looper, so this can be called from stream or socket threads. Below API
        // 17 isDestroyed() is not available, so only isFinishing() and stopped are checked there.
        if (!isFinishing() && !stopped) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
                new Handler(getMainLooper()).post(new ToastMessageRunnable(this, message));
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                new Handler(getMainLooper()).post(new ToastNoticeRunnable(this, message));
            }
        }
    }

    /**
     * Run the actual camera command.
     */
    void sendControl(int control) {
        // Any control touch resets the menu to its collapsed form unless the menu is disabled.
        if (!menuDisabled) {
            showMenu();
        }
        try {
            // Codes: -1 left, -2 right, -3 up, -4 down, -9 stop, -5 delayed stop check, -7 pan, -8
            // patrol. A key missing from the camera JSON throws, and the whole control is silently
            // dropped.
            if (camera != null) {
                // While pan or patrol runs, a direction touch only stops it, and the next touch
                // moves. If the camera has no Stop command, nothing is sent and moving stays true.
                if (moving &&
                        (control == -3
                                || control == -4
                                || control == -1
                                || control == -2)) {
                    if (!camera.getString("Stop").equals("")) {
                        sendCommand(camera.getString("Stop"));
                        moving = false;
                    }
                } else {
                    switch (control) {
                        case -3:
                            if (!camera.getString("turnUp").equals("")) {
                                sendCommand(camera.getString("turnUp"));
                            }
                            break;
                        case -4:
                            if (!camera.getString("turnDown").equals("")) {
                                sendCommand(camera.getString("turnDown"));
                            }
                            break;
                        case -1:
                            if (!camera.getString("turnLeft").equals("")) {
                                sendCommand(camera.getString("turnLeft"));
                            }
                            break;
                        case -2:
                            if (!camera.getString("turnRight").equals("")) {
                                sendCommand(camera.getString("turnRight"));
                            }
                            break;
                        case -9:
                            if (!camera.getString("Stop").equals("") && moving) {
                                sendCommand(camera.getString("Stop"));
                                moving = false;
                                pendingCommand = "";
                            }
                            break;
                        case -5:
                            // Each -5 restarts the 1.5 s timer, so only the last of quick repeats
                            // reaches stopAfterMotion.
                            stopHandler.removeCallbacks(stopRunnable);
                            stopHandler.postDelayed(stopRunnable, 1500);
                            pendingCommand = "";
                            break;
                        case -7:
                            if (!camera.getString("PanMode").equals("")) {
                                moving = true;
                                sendCommand(camera.getString("PanMode"));
                                pendingCommand = "";
                            }
                            break;
                        case -8:
                            if (!camera.getString("PatrolMode").equals("")) {
                                moving = true;
                                sendCommand(camera.getString("PatrolMode"));
                                pendingCommand = "";
                            }
                            break;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Run camera command as directed by {@link #sendControl(int)}.
     */
    void sendCommand(String command) {
        // Commands are dropped while the spinner is shown, before a client exists, or before a
        // camera is chosen.
        if (mjpegClient != null && camera != null && !progressShown) {
            try {
                // The request path is the camera name followed by the command, e.g. name "cam1"
                // and command "/up" give "cam1/up".
                String path = camera.getString("name") + command;
                if (mjpegClient.isProxy()) {
                    // repeatDelay is per mode: 3500 ms through the SOCKS proxy, 2200 ms for a local
                    // address.
                    repeatDelay = 3500;
                    try {
                        writeRequest("/" + path);
                        pendingCommand = command;
                        // Removing before posting keeps at most one repeat pending, so the last
                        // command sent is the one repeated.
                        commandHandler.removeCallbacks(commandRunnable);
                        commandHandler.postDelayed(commandRunnable, repeatDelay);
                    } catch (IOException e) {
                        writer = null;
                        pendingCommand = command;
                        commandHandler.removeCallbacks(commandRunnable);
                        commandHandler.postDelayed(commandRunnable, 500);
                    }
                } else {
                    repeatDelay = 2200;
                    // In local mode the command is appended to the camera's own address and handed
                    // to LanCommandTask; the repeat is scheduled whether or not it succeeds.
                    String url = camera.getString("ip") + command;
                    new LanCommandTask(this).execute(url);
                    pendingCommand = command;
                    commandHandler.removeCallbacks(commandRunnable);
                    commandHandler.postDelayed(commandRunnable, repeatDelay);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Start the camera in given mode.
     */
    void startCamera(boolean proxy) throws JSONException {
        if (camera != null) {
            // The old client is stopped before a new one replaces it, so two streams never run at
            // once.
            if (mjpegClient != null) {
                mjpegClient.stop();
                mjpegClient = null;
            }
            mjpegClient = new MjpegClient(this);
            mjpegClient.enableMultipart();
            // The motion stream is preferred; the still image is the fallback, and keep-alive is
            // enabled only for the motion stream.
            String img = !camera.getString("pathToMotionImg").equals("")
                    ? camera.getString("pathToMotionImg")
                    : camera.getString("pathToStillImg");
            mjpegClient.setKeepAlive(!camera.getString("pathToMotionImg").equals(""));
            AppPreferences preferences = AppPreferences.getInstance(this);
            String loginKey = camera.getString("name")
                    + camera.getString("ip")
                    + img
                    + "_login";
            String passKey = camera.getString("name")
                    + camera.getString("ip")
                    + img
                    + "_pass";
            // New entries from the credentials dialog are saved first, so the reads below return
            // them; otherwise the stored pair replaces whatever the fields held.
            if (credentialsDirty) {
                credentialsDirty = false;
                preferences.putString(loginKey, username);
                preferences.putString(passKey, password);
            }
            username = preferences.getString(loginKey);
            password = preferences.getString(passKey);
            mjpegClient.setUsername(username);
            mjpegClient.setPassword(password);
            if (proxy) {
                // Through the proxy, the URL names the VPN address. The SOCKS hop uses the primary
                // proxy address and login, and the path gets a "/cam/" prefix.
                mjpegClient.setUrl("http://"
                        + connection.proxy.vpnIp
                        + "/"
                        + camera.getString("name")
                        + img);
                mjpegClient.setProxyHost(connection.proxy.primaryIp);
                mjpegClient.setSocksPort((int) connection.proxy.primaryPort);
                mjpegClient.setProxyUser(connection.proxy.login);
                mjpegClient.setProxyPassword(connection.proxy.password);
                mjpegClient.setPath("/cam/" + camera.getString("name") + img);
            } else {
                mjpegClient.setUrl(camera.getString("ip") + img);
                mjpegClient.setPath(img);
            }
            // The listeners take this activity, so errors, frames, connection and control events
            // from the client come back here.
            mjpegClient.setErrorListener(new CameraErrorListener(this));
            mjpegClient.setReadyListener(new CameraFrameListener(this));
            mjpegClient.setConnectListener(new UiThreadCameraListener(this));
            mjpegClient.setControlListener(new CameraControlListener(this));
            mjpegClient.start();
        }
    }

    final void closePreview() {
        // Runs on the UI thread, so client callbacks on other threads can call it.
        runOnUiThread(new ClosePreviewRunnable(this));
    }

    /**
     * Switch the camera connection to the given address type.
     */
    private void setAddressType(int addressType) {
        // Same type: no change, so an unchanged type does not interrupt the stream. A new type
        // stops the current client. Only types 1 and 3 start a new stream; any other value leaves
        // it stopped.
        if (addressType != this.addressType) {
            this.addressType = addressType;
            if (mjpegClient != null) {
                mjpegClient.stop();
            }
            if (camera != null) {
                if (this.addressType == 1) {
                    try {
                        startCamera(false);
                    } catch (JSONException ignored) {
                    }
                } else if (this.addressType == 3) {
                    try {
                        startCamera(true);
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Issue a camera command over the SOCKS proxy.
     */
    void writeRequest(String path) throws IOException {
        // The writer is reused only while the socket is connected and was used within 4 s. Each
        // successful write resets the failure count.
        if (writer != null
                && socksSocket.isConnected()
                && System.currentTimeMillis() - lastWriteTime < 4000) {
            failCount = 0;
            writer.write("GET " + path
                    + " HTTP/1.1\r\n"
                    + "Host: "
                    + Uri.parse(path).getHost()
                    + "\r\n"
                    + "Connection: keep-alive"
                    + getAuthHeader(true)
                    + "\r\n"
                    + "Cache-Control: max-age=0, must-revalidate, no-cache"
                    + "\r\n\r\n");
            writer.flush();
            lastWriteTime = System.currentTimeMillis();
        } else {
            // Attempts 1 to 3 each open a new SOCKS connection to the VPN address on port 80; the
            // fourth consecutive failure reports a connection error. lastWriteTime is set at the
            // attempt, so the next call within 4 s still goes this way until a writer is set.
            failCount++;
            if (failCount < 4) {
                lastWriteTime = System.currentTimeMillis();
                ProxyConfig proxyConfig = new ProxyConfig();
                proxyConfig.setHost(connection.proxy.primaryIp);
                proxyConfig.setSocksPort((int) connection.proxy.primaryPort);
                proxyConfig.setUsername(connection.proxy.login);
                proxyConfig.setSocksPassword(connection.proxy.password);
                proxyConfig.setTargetHost(connection.proxy.vpnIp);
                proxyConfig.setTargetPort(80);
                if (!socksConnecting) {
                    socksConnecting = true;
                    // SocksSocket connects in its constructor: not on the UI thread (NetworkOnMainThreadException).
                    new Thread(() -> {
                        try {
                    // The handlers receive this activity and the command path, so the outcome of
                    // the connect is reported back through them.
                    new SocksSocket(
                            proxyConfig,
                            SocksSocket.COMMAND_CONNECT,
                            new CommandReadyHandler(this, path),
                            new CommandSocksListener(this)
                    );
                        } catch (IOException e) {
                            // A failed connect: the pending command comes again and counts a failure.
                        }
                    }).start();
                }
            } else {
                onError(1);
            }
        }
    }

    /**
     * Issue a camera command (local address).
     */
    final String fetchUrl(String url) {
        // The stream is opened only to trigger the request and closed unread, which frees the
        // connection; every exception is swallowed, and the result is always "".
        try {
            HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(url).openConnection();
            if (!username.equals("")) {
                // Basic auth is added only when a username is stored for this camera.
                httpUrlConnection.setRequestProperty("Authorization", getAuthHeader(false));
            }
            httpUrlConnection.getInputStream().close();
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Show a progress spinner while the connection is being (re)established.
     */
    final void showProgress() {
        // A running overlay animation is cleared first, so the fade-in starts from its beginning.
        if (findViewById(R.id.overlay).getAnimation() != null) {
            findViewById(R.id.overlay).clearAnimation();
        }
        Animation fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        findViewById(R.id.overlay).startAnimation(fade);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // Blocks sendCommand until the spinner is cleared again.
        progressShown = true;
    }

    final void requestStatus() {
        // This activity is passed as the sink, so the reply arrives in onEvent, or in
        // onRequestFailed when the request fails.
        apiClient.sendXEvent(this, cameraId, panelId, activeValue, "HEX", false);
    }

    private void scheduleTimeout() {
        // Clearing all callbacks keeps a single status poll pending; event 16 and failed requests
        // both reschedule it, so the poll repeats every 5 s while the activity runs.
        timeoutHandler.removeCallbacksAndMessages(null);
        if (!stopped) {
            timeoutHandler.postDelayed(new StatusRequestRunnable(this), timeoutMillis);
        }
    }

    /**
     * Show or hide the camera control group.
     */
    final void setControlsVisibility(int visibility) {
        // The buttons, not their holder: showMenu() brings the menu button back on the next touch.
        findViewById(R.id.camMenu).setVisibility(visibility);
        findViewById(R.id.camFree).setVisibility(visibility);
        findViewById(R.id.camPan).setVisibility(visibility);
        findViewById(R.id.camPatrol).setVisibility(visibility);
    }

    final void showMenu() {
        // Collapses to the single menu button only when pan or patrol exists; a camera with only
        // direction controls keeps its current buttons.
        if (hasPanControls ||
                hasPatrolControls) {
            findViewById(R.id.camMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.camFree).setVisibility(View.GONE);
            findViewById(R.id.camPan).setVisibility(View.GONE);
            findViewById(R.id.camPatrol).setVisibility(View.GONE);
        }
    }

    /**
     * Stop the camera movement if the camera asks for a stop after motion.
     */
    void stopAfterMotion() {
        try {
            // The stop is sent only when the camera config sets StopAfterMotion to "1" and has a
            // Stop command.
            if (!camera.getString("Stop").equals("")
                    && camera.getString("StopAfterMotion").equals("1")) {
                sendCommand(camera.getString("Stop"));
                moving = false;
                pendingCommand = "";
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Detect which controls the camera supports and lay out the menu buttons.
     */
    void setupControls() {
        try {
            // Any one direction command is enough to count as free movement.
            if (!camera.getString("turnLeft").equals("")
                    || !camera.getString("turnRight").equals("")
                    || !camera.getString("turnUp").equals("")
                    || !camera.getString("turnDown").equals("")) {
                hasFreeControls = true;
            }
            if (!camera.getString("PatrolMode").equals("")) {
                hasPatrolControls = true;
            }
            if (!camera.getString("PanMode").equals("")) {
                hasPanControls = true;
            }
        } catch (JSONException ignored) {
        }
        // Free control counts one more, while pan and patrol count as one each. All three give 3:
        // collapsed menu. Free only gives 3-1-1=1, with free present, so also a collapsed menu.
        // Pan only gives 2-1=1 without free, so the pan button shows directly with no menu. None
        // gives 0, and the menu is disabled.
        int count = 3;
        if (!hasFreeControls) {
            count = 2;
        }
        if (!hasPatrolControls) {
            count--;
        }
        if (!hasPanControls) {
            count--;
        }
        if (count <= 0) {
            findViewById(R.id.camMenu).setVisibility(View.GONE);
            menuDisabled = true;
        } else if (count == 1 && !hasFreeControls) {
            findViewById(R.id.camMenu).setVisibility(View.GONE);
            menuDisabled = false;
            if (hasFreeControls) {
                findViewById(R.id.camFree).setVisibility(View.VISIBLE);
            }
            if (hasPatrolControls) {
                findViewById(R.id.camPatrol).setVisibility(View.VISIBLE);
            }
            if (hasPanControls) {
                findViewById(R.id.camPan).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.camMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.camFree).setVisibility(View.GONE);
            findViewById(R.id.camPatrol).setVisibility(View.GONE);
            findViewById(R.id.camPan).setVisibility(View.GONE);
        }
    }

    public final void returnToPanels() {
        Intent intent = new Intent(this, PanelsActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing panels screen and removes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // The flag keeps finish() from being called twice when back is pressed repeatedly.
        if (!isFinishing() && !finishRequested) {
            finishRequested = true;
            finish();
        }
    }

    /**
     * Show the error for the given code, retry or ask for credentials.
     */
    public final void onError(int code) {
        // Codes without a case keep the unknown-error text. Code 2 is the only one that asks for
        // credentials instead.
        String error = getString(R.string.camErrorUnknown);
        switch (code) {
            case 1:
                error = getString(R.string.camErrorConnection);
                break;
            case 2:
                error = getString(R.string.camErrorAuthorization);
                break;
            case 3:
                error = getString(R.string.camErrorSocks);
                break;
            case 4:
                error = getString(R.string.camErrorWrongConfig);
                break;
            case 5:
                error = getString(R.string.camErrorInvalidResponse);
                break;
            case 6:
                error = getString(R.string.camErrorWrongConfig);
                break;
            case 7:
                error = getString(R.string.camErrorMem);
                break;
            case -1:
                error = getString(R.string.camErrorSocks);
                break;
            case -2:
                error = getString(R.string.camErrorAuthorization);
                break;
            case -3:
                error = getString(R.string.camErrorInvalidDst);
                break;
            case 8:
                error = getString(R.string.camErrorConnection);
                break;
        }
        if (code != 2) {
            // A frame drawn within 30 s shows the spinner and retries in 3 s. A lastFrameTime of 0
            // counts as no recent frame and releases the client instead.
            if (lastFrameTime > 0
                    && (System.currentTimeMillis() - lastFrameTime < 30000)) {
                // The slow fade starts only when the spinner is not already visible, so repeated
                // errors do not restart it.
                if (findViewById(R.id.progress).getVisibility() != View.VISIBLE) {
                    if (findViewById(R.id.overlay).getAnimation() != null) {
                        findViewById(R.id.overlay).clearAnimation();
                    }
                    Animation fade = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fadein_slow);
                    findViewById(R.id.overlay).startAnimation(fade);
                }
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
                progressShown = true;
                if (mjpegClient != null) {
                    // One retry is kept pending; it runs 3 s after the latest error.
                    retryHandler.removeCallbacks(retryRunnable);
                    retryHandler.postDelayed(retryRunnable, 3000);
                } else {
                    showToast(error);
                    closePreview();
                }
            } else {
                if (mjpegClient != null) {
                    // The client is released and dropped, so later commands and retries find no
                    // client.
                    mjpegClient.release();
                }
                mjpegClient = null;
                showToast(error);
                closePreview();
            }
        } else {
            // Any earlier dialog is dismissed and replaced, and the client is released until new
            // credentials arrive.
            if (credentialsDialog != null) {
                credentialsDialog.createDialog().dismiss();
                credentialsDialog = null;
            }
            if (mjpegClient != null) {
                mjpegClient.release();
            }
            credentialsDialog = new CredentialsDialog(this,
                    new CredentialsCancelListener(this),
                    new CredentialsListener(this));
            credentialsDialog.setTitle(getString(R.string.logging));
            credentialsDialog.setNegativeLabel(getString(R.string.cancel));
            credentialsDialog.setPositiveLabel(getString(R.string.ok));
            // The dialog is not shown once the activity is finishing.
            if (!isFinishing()) {
                credentialsDialog.createDialog().show();
            }
        }
    }

    @Override
    public final void onEvent(final int event, final Object... data) {
        // Event 16 syncs the stream mode with connection.addressType and pushes the status timeout back.
        if (event == 16) {
            if (addressType != connection.addressType) {
                setAddressType(connection.addressType);
            }
            scheduleTimeout();
        } else if (event == 64 && cameras == null) {
            cameras = (JSONArray) data[0];
            boolean isOk = false;
            // The loop does not break, so the last entry whose objectId matches wins. A matching
            // entry with neither image path clears the camera, even if an earlier match was
            // usable.
            for (int i = 0; i < cameras.length(); i++) {
                try {
                    JSONObject cam = cameras.getJSONObject(i);
                    // cameraId is a string and objectId an int, so the int is turned into a string
                    // to compare.
                    if (cameraId.equals("" + cam.getInt("objectId"))) {
                        isOk = true;
                        camera = cam;
                        if (!camera.getString("pathToMotionImg").equals("")
                                || !camera.getString("pathToStillImg").equals("")) {
                            isOk = true;
                        } else {
                            camera = null;
                            isOk = false;
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
            if (camera != null) {
                // Button layout touches views, so it is posted to the UI thread.
                runOnUiThread(new SetupControlsRunnable(this));
            } else {
                ((RelativeLayout) ((LinearLayout) findViewById(R.id.camMenuHolder)).getParent())
                        .removeView((LinearLayout) findViewById(R.id.camMenuHolder));
            }
            try {
                // With address type 0 nothing starts here; a later event 16 carrying the type
                // starts the stream through setAddressType.
                if (isOk && addressType == 1) {
                    startCamera(false);
                } else if (isOk && addressType == 3) {
                    startCamera(true);
                }
            } catch (JSONException ignored) {
            }
            if (!isOk) {
                // No usable matching camera is reported as a wrong configuration.
                onError(6);
            }
        }
        if (cameras == null) {
            // Repeated on each event until the camera list arrives, so a lost reply is asked for
            // again.
            apiClient.requestCameraConfig(this, connection);
        }
    }

    @Override
    public final void onSystemStatus(ApiResult result) {
        // do nothing
    }

    @Override
    public final void onRequestFailed(ServerRequest request) {
        // A failed request keeps the status polling going.
        scheduleTimeout();
    }

    public void camFree(View view) {
        if (!menuDisabled) {
            showMenu();
            // Stops a running pan or patrol.
            sendControl(-9);
        }
    }

    public void camMenu(View view) {
        if (!menuDisabled) {
            // Expands the menu into the supported buttons; menuRunnable runs 5 s later, restarted
            // by each tap.
            findViewById(R.id.camMenu).setVisibility(View.GONE);
            if (hasFreeControls) {
                findViewById(R.id.camFree).setVisibility(View.VISIBLE);
            }
            if (hasPanControls) {
                findViewById(R.id.camPan).setVisibility(View.VISIBLE);
            }
            if (hasPatrolControls) {
                findViewById(R.id.camPatrol).setVisibility(View.VISIBLE);
            }
            menuHandler.removeCallbacks(menuRunnable);
            menuHandler.postDelayed(menuRunnable, 5000);
        }
    }

    public void camPan(View view) {
        if (!menuDisabled) {
            showMenu();
            sendControl(-7);
        }
    }

    public void camPatrol(View view) {
        if (!menuDisabled) {
            showMenu();
            sendControl(-8);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // fullscreen, keep the screen on
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // force old devices to go landscape
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // load the connection
        Intent intent = getIntent();
        connectionStore = new ConnectionStore(this);
        // A missing extra gives -1, and the preview refuses to start without a connection.
        long connectionId = intent.getLongExtra("connectionId", -1);
        if (connectionId < 0) {
            throw new InvalidParameterException("Unknown connection ID for preview.");
        }
        connection = connectionStore.findById(connectionId);
        connectionStore.setCurrent(connection);
        cameraId = intent.getStringExtra("cameraId");
        if (cameraId == null) {
            throw new InvalidParameterException("Unknown camera ID for preview");
        }
        panelId = intent.getStringExtra("panelId");
        if (panelId == null) {
            throw new InvalidParameterException("Unknown panel ID for preview");
        }
        apiClient = new ServerApiClient(this);
        apiClient.setConnectionStore(connectionStore);
        // connection.addressType carries the last address type; 0 means none, and onResume then leaves
        // the mode alone.
        connection.addressType = intent.getIntExtra("lastAddressType", 0);
        // The status request goes out before the layout is set; its events start the camera setup.
        requestStatus();
        setContentView(R.layout.video_mjpeg);
        // idleRunnable runs once, 15 s after creation.
        idleHandler.postDelayed(idleRunnable, 15000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the status polling so nothing posts to the destroyed activity.
        timeoutHandler.removeCallbacksAndMessages(null);
        if (mjpegClient != null) {
            mjpegClient.release();
            lastFrameTime = 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back returns to the panels screen instead of only finishing this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToPanels();
            handled = true;
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while paused, and stopped blocks toasts and new timeouts.
        timeoutHandler.removeCallbacksAndMessages(null);
        stopped = true;
        if (mjpegClient != null) {
            mjpegClient.stop();
            // Resetting lastFrameTime makes a failure after resume count as a first error, not a
            // recent one.
            lastFrameTime = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        // Status polling resumes, and its events keep the address type in sync.
        scheduleTimeout();
        if (connection.addressType != 0) {
            setAddressType(connection.addressType);
        }
        // An existing client is restarted behind the spinner, because setAddressType does nothing
        // when the type is unchanged.
        if (mjpegClient != null) {
            showProgress();
            mjpegClient.restart();
        }
    }
}
