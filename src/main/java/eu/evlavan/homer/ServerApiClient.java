package eu.evlavan.homer;

import android.app.Activity;

import eu.evlavan.homer.core.DeviceFoundListener;
import eu.evlavan.homer.core.EventSink;
import eu.evlavan.homer.core.Startable;
import eu.evlavan.homer.core.UpdateListener;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds API queries, tracks the requests it issued and dispatches responses by type: 1 all
 * panels, 4 panel config, 8 panel status, 16 event, 32 system status, 64 camera config.
 */
public final class ServerApiClient implements DeviceFoundListener {
    private ConnectionStore statusHandler;
    private final RequestManager requestQueue;
    private final ArrayList pendingRequests;
    private int projectVersion;
    private UpdateListener projectChangeListener;
    private Startable panelStatusListener;
    private String userName;

    public ServerApiClient(Activity param) {
        super();
        requestQueue = new RequestManager(param);
        requestQueue.setCallback(this);
        pendingRequests = new ArrayList();
        return;
    }

    /**
     * Maps server status codes onto the handler. 2001 selects index 16, 2004 only notifies the
     * project listener and leaves the index, and any other code selects 2. statusHandler must be
     * set.
     */
    private void handleStatus(JSONObject status) {
        int statusText = status.optInt("StatusText");
        ConnectionStore connection = this.statusHandler;
        if (statusText == 2001) {
            this.statusHandler.setStatusCode(16);
        } else {
            if (statusText == 2004) {
                if (this.projectChangeListener != null) {
                    this.projectChangeListener.onUpdate();
                }
                return;
            }
            this.statusHandler.setStatusCode(2);
        }
        return;
    }

    /**
     * Selects index 2 and passes the request to its listener, if any. statusHandler must be set.
     */
    private void failRequest(ServerRequest param) {
        EventSink listener = null;
        this.statusHandler.setStatusCode(2);
        if (param.getListener() != null) {
            listener = param.getListener();
            listener.onRequest(param);
        }
        return;
    }

    /**
     * A version arriving while the stored one is 0 is only recorded; the listener fires when a
     * later positive version differs. Example: stored 5, response 6 calls onUpdate and stores 6. A
     * missing field stores 0.
     */
    private void updateProjectVersion(JSONObject param) {
        int newVer = param.optInt("ProjectVersion");
        if ((newVer > 0) && (newVer != this.projectVersion) && (this.projectVersion != 0) && (this.projectChangeListener != null)) {
            this.projectChangeListener.onUpdate();
        }
        this.projectVersion = newVer;
        return;
    }

    public final RequestManager getRequestQueue() {
        return requestQueue;
    }

    public final void setProjectVersion(int param) {
        this.projectVersion = param;
        return;
    }

    public final void setProjectChangeListener(UpdateListener param) {
        this.projectChangeListener = param;
        return;
    }

    public final void setPanelStatusListener(Startable param) {
        this.panelStatusListener = param;
        return;
    }

    /**
     * Does nothing when there is no current password. It is sent URL-encoded as the password
     * parameter.
     */
    public final void requestAllPanels(EventSink listener) {
        if (this.statusHandler.getCurrentPassword() != null) {
            String query = "api/allpanels?password=";
            ServerRequest request = new ServerRequest(listener, this.statusHandler.getCurrent(), 1, query + URLEncoder.encode(this.statusHandler.getCurrentPassword()));
            this.pendingRequests.add(request);
            this.requestQueue.addRequest(request);
        }
        return;
    }

    /**
     * Starts the worker again after a reset and asks for the panel list with the current
     * connection's password. The list arrives through onEvent, a refusal through onRequest.
     */
    public final void connect(EventSink listener) {
        abortRequests();
        requestAllPanels(listener);
        return;
    }

    /**
     * Uses the given project rather than the handler's current one and goes through executeAsync.
     */
    public final void requestSystemStatus(EventSink listener, Connection project) {
        ServerRequest request = new ServerRequest(listener, project, 32, "api/systemstatus");
        this.pendingRequests.add(request);
        this.requestQueue.executeAsync(request);
        return;
    }

    /**
     * Needs a current password; panelId and the password are URL-encoded.
     */
    public final void requestPanelConfig(EventSink listener, String panelId) {
        String query = "api/panelconfig?id=" + URLEncoder.encode(panelId) + "&password=" + URLEncoder.encode(this.statusHandler.getCurrentPassword());
        ServerRequest request = new ServerRequest(listener, this.statusHandler.getCurrent(), 4, query, panelId);
        this.pendingRequests.add(request);
        this.requestQueue.addRequest(request);
        return;
    }

    public final void requestPanelStatus(EventSink listener, String panelId, int interval, boolean startPeriodic) {
        // userName was already encoded in setUserName, so it is appended as is.
        String query = "api/panelstatus?id=" + URLEncoder.encode(panelId) + "&password=" + URLEncoder.encode(this.statusHandler.getCurrentPassword()) + "&user=" + this.userName;
        ServerRequest request = new ServerRequest(listener, this.statusHandler.getCurrent(), 8, query, panelId);
        // The interval is carried in the request's extra flags.
        request.setExtraFlags(interval);
        this.pendingRequests.add(request);
        // Started for every status request, but stopped only when an OK type-8 response arrives.
        if (this.panelStatusListener != null) {
            this.panelStatusListener.start();
        }
        // startPeriodic selects executeAsync here, while sendXEvent maps the same flag the other
        // way round.
        if (startPeriodic) {
            this.requestQueue.executeAsync(request);
        } else {
            this.requestQueue.addUniqueRequest(request);
        }
        return;
    }

    public final void sendXEvent(EventSink listener, String id, String panelId, String value, String type, boolean startPeriodic) {
        String query = "api/xevent?id=" + URLEncoder.encode(id) + "&value=" + URLEncoder.encode(value) + "&type=" + URLEncoder.encode(type) + "&password=" + URLEncoder.encode(this.statusHandler.getCurrentPassword());
        ServerRequest request = new ServerRequest(listener, this.statusHandler.getCurrent(), query, panelId, id);
        this.pendingRequests.add(request);
        if (startPeriodic) {
            this.requestQueue.addOrReplace(request);
        } else {
            this.requestQueue.executeAsync(request);
        }
        return;
    }

    public final void setStatusHandler(ConnectionStore param) {
        this.statusHandler = param;
        return;
    }

    @Override
    public final void onDeviceFound(ServerRequest param) {
        if (!this.pendingRequests.contains(param)) {
            return;
        }
        this.pendingRequests.remove(param);
        Result res = param.getResponse();
        if (this.statusHandler != null) {
            this.statusHandler.setAddressType(res.panelId);
        }
        if (!res.success) {
            failRequest(param);
            return;
        }
        Connection project = param.getProject();
        // A changed profile is pushed to the handler once and then marked unchanged.
        if ((project != null) && (project.proxy != null) && (project.proxy.isSwapped() == true) && (this.statusHandler != null)) {
            this.statusHandler.updateProxy(project);
            project.proxy.resetSwapped();
        }
        try {
            // The body must parse to a JSON object. Any other value throws ClassCastException and
            // ends in failRequest.
            JSONObject response = (JSONObject) new JSONTokener(res.body).nextValue();
            // A system status reply is recognized by a non-empty HGVersion and skips the
            // StatusText check. Without it, the reply is handled as a status code.
            if (param.getType() == 32) {
                String hgVersion = response.optString("HGVersion");
                if (hgVersion.length() > 0) {
                    if (param.getListener() != null) {
                        param.getProject().proxySupport = response.optBoolean("ProxySupport", false);
                        param.getProject().resourcesVersion = response.optString("ResourcesVersion", "");
                        this.statusHandler.update(param.getProject());
                        ApiResult result = new ApiResult(response.optString("ServerName"), hgVersion, response.optInt("ProjectVersion"), param.getProject(), response.optString("UUID"));
                        param.getListener().onResult(result);
                    }
                    return;
                }
                handleStatus(response);
                return;
            }
            // Every other type needs StatusText "OK", compared case-insensitively.
            if (!response.optString("StatusText").equalsIgnoreCase("OK")) {
                handleStatus(response);
                failRequest(param);
                return;
            }
            if (this.statusHandler != null) {
                this.statusHandler.setStatusCode(4);
            }
            switch (param.getType()) {
                case 1:
                    if (param.getListener() != null) {
                        JSONArray jsonList = response.optJSONArray("MobileDisplayProperties");
                        EventSink listener = param.getListener();
                        listener.onEvent(param.getType(), jsonList);
                    }
                    updateProjectVersion(response);
                    return;
                case 4:
                    if (param.getListener() != null) {
                        JSONObject jsonObject = response.optJSONObject("MobileDisplayProperties");
                        EventSink listener = param.getListener();
                        listener.onEvent(param.getType(), param.getPanelId(), jsonObject);
                    }
                    return;
                case 8:
                    if (this.panelStatusListener != null) {
                        this.panelStatusListener.stop();
                    }
                    if (param.getListener() != null) {
                        JSONArray jsonArray = response.optJSONArray("CellValues");
                        EventSink listener = null;
                        if (jsonArray != null) {
                            listener = param.getListener();
                            listener.onEvent(param.getType(), param.getPanelId(), jsonArray);
                        } else {
                            handleStatus(response);
                        }
                    }
                    updateProjectVersion(response);
                    return;
                case 16:
                    if (param.getListener() != null) {
                        response.optJSONArray("MobileDisplayProperties");
                        EventSink listener = param.getListener();
                        listener.onEvent(param.getType(), param.getPanelId(), param.getValue());
                    }
                    return;
                case 64:
                    if (param.getListener() != null) {
                        JSONArray jsonArray = response.optJSONArray("CamerasProperties");
                        EventSink listener = param.getListener();
                        listener.onEvent(param.getType(), jsonArray);
                    }
                    return;
                default:
                    return;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        // Reached only after a parse or cast error.
        failRequest(param);
        return;
    }

    public final void setUserName(String userName) {
        // Encoded once here, so the status query can use it directly.
        this.userName = URLEncoder.encode(userName);
        return;
    }

    /**
     * Clearing the tracked requests makes late responses be ignored. The queue is then emptied and
     * its worker stopped.
     */
    public final void reset() {
        this.pendingRequests.clear();
        this.requestQueue.clearQueue();
        this.requestQueue.stopWorker();
        return;
    }

    public final void requestCameraConfig(EventSink listener, Connection settings) {
        ServerRequest request = new ServerRequest(listener, settings, 64, "api/camconf");
        this.pendingRequests.add(request);
        this.requestQueue.executeAsync(request);
        return;
    }

    public final void requestPanelStatusOnce(EventSink listener, String panelId) {
        requestPanelStatus(listener, panelId, 0, false);
        return;
    }

    public final void abortRequests() {
        // Unlike reset, this leaves pendingRequests in place.
        this.requestQueue.restartWorker();
        return;
    }

    public final void resetProjectVersion() {
        // The next version received is then recorded without notifying the listener.
        this.projectVersion = 0;
        return;
    }
}
