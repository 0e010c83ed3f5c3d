/*
 * Builds and queues server API requests, then parses each JSON reply and dispatches it by request
 * type to the request's listener. Each request is recorded in pendingRequests before it is queued,
 * and RequestManager calls back onRequestDone, which ignores requests no longer pending, such as
 * those dropped by reset. Replies update the shared ConnectionStore's status code and address
 * type, and the project version is tracked so the project listener hears of changes on the server.
 * setConnectionStore must be called before requests are made, since most builders read the current
 * connection and password from it.
 */
package eu.evlavan.homer;

import android.app.Activity;

import eu.evlavan.homer.core.RequestDoneListener;
import eu.evlavan.homer.core.EventSink;
import eu.evlavan.homer.core.Startable;
import eu.evlavan.homer.core.UpdateListener;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ServerApiClient implements RequestDoneListener {
    private ConnectionStore connectionStore;
    private final RequestManager requestQueue;
    /**
     * Requests sent and not yet answered; onRequestDone handles only members, so clearing the list
     * drops late replies.
     */
    private final ArrayList pendingRequests;
    /**
     * Last version seen; 0 means none yet, which suppresses the change notification.
     */
    private int projectVersion;
    private UpdateListener projectChangeListener;
    private Startable panelStatusListener;
    /**
     * Stored already URL-encoded by setUserName and appended as is to panel status queries.
     */
    private String userName;

    public ServerApiClient(Activity activity) {
        super();
        requestQueue = new RequestManager(activity);
        // The client receives the manager's completion callbacks through onRequestDone.
        requestQueue.setCallback(this);
        pendingRequests = new ArrayList();
        return;
    }

    /**
     * Maps server status codes onto the store. 2001 selects index 16, 2004 only notifies the
     * project listener and leaves the index, and any other code selects 2. connectionStore must be
     * set.
     */
    private void handleStatus(JSONObject status) {
        // optInt yields 0 when StatusText is missing or not a number, which falls to the default
        // index 2.
        int statusText = status.optInt("StatusText");
        if (statusText == 2001) {
            this.connectionStore.setStatusCode(16);
        } else {
            if (statusText == 2004) {
                if (this.projectChangeListener != null) {
                    this.projectChangeListener.onProjectChanged();
                }
                return;
            }
            this.connectionStore.setStatusCode(2);
        }
        return;
    }

    /**
     * Selects index 2 and passes the request to its listener, if any. connectionStore must be set.
     */
    private void failRequest(ServerRequest request) {
        // Index 2 is the same one handleStatus picks for unknown codes.
        this.connectionStore.setStatusCode(2);
        if (request.getListener() != null) {
            request.getListener().onRequestFailed(request);
        }
        return;
    }

    /**
     * A version arriving while the stored one is 0 is only recorded; the listener fires when a
     * later positive version differs. Example: stored 5, response 6 calls onProjectChanged and stores 6. A
     * missing field stores 0.
     */
    private void updateProjectVersion(JSONObject response) {
        int newVer = response.optInt("ProjectVersion");
        if ((newVer > 0) && (newVer != this.projectVersion) && (this.projectVersion != 0) && (this.projectChangeListener != null)) {
            this.projectChangeListener.onProjectChanged();
        }
        this.projectVersion = newVer;
        return;
    }

    public final RequestManager getRequestQueue() {
        return requestQueue;
    }

    public final void setProjectVersion(int version) {
        this.projectVersion = version;
        return;
    }

    public final void setProjectChangeListener(UpdateListener listener) {
        this.projectChangeListener = listener;
        return;
    }

    public final void setPanelStatusListener(Startable listener) {
        this.panelStatusListener = listener;
        return;
    }

    /**
     * Does nothing when there is no current password. It is sent URL-encoded as the password
     * parameter.
     */
    public final void requestAllPanels(EventSink listener) {
        if (this.connectionStore.getCurrentPassword() != null) {
            String query = "api/allpanels?password=";
            // Type 1 marks a panel-list request; its reply is dispatched in onRequestDone.
            ServerRequest request = new ServerRequest(listener, this.connectionStore.getCurrent(), 1, query + URLEncoder.encode(this.connectionStore.getCurrentPassword()));
            this.pendingRequests.add(request);
            this.requestQueue.addRequest(request);
        }
        return;
    }

    /**
     * Starts the worker again after a reset and asks for the panel list with the current
     * connection's password. The list arrives through onEvent, a refusal through onRequestFailed.
     */
    public final void connect(EventSink listener) {
        restartWorker();
        requestAllPanels(listener);
        return;
    }

    /**
     * Uses the given connection rather than the store's current one and goes through executeAsync.
     */
    public final void requestSystemStatus(EventSink listener, Connection connection) {
        // Type 32 replies are parsed for HGVersion rather than for an OK status.
        ServerRequest request = new ServerRequest(listener, connection, 32, "api/systemstatus");
        this.pendingRequests.add(request);
        // Sent through executeAsync, unlike requestAllPanels, which uses addRequest.
        this.requestQueue.executeAsync(request);
        return;
    }

    /**
     * Needs a current password; panelId and the password are URL-encoded.
     */
    public final void requestPanelConfig(EventSink listener, String panelId) {
        String query = "api/panelconfig?id=" + URLEncoder.encode(panelId) + "&password=" + URLEncoder.encode(this.connectionStore.getCurrentPassword());
        // Type 4 carries panelId so the reply can be passed back with it.
        ServerRequest request = new ServerRequest(listener, this.connectionStore.getCurrent(), 4, query, panelId);
        this.pendingRequests.add(request);
        this.requestQueue.addRequest(request);
        return;
    }

    public final void requestPanelStatus(EventSink listener, String panelId, int delay, boolean async) {
        // userName is appended without encoding here because setUserName stores it encoded.
        String query = "api/panelstatus?id=" + URLEncoder.encode(panelId) + "&password=" + URLEncoder.encode(this.connectionStore.getCurrentPassword()) + "&user=" + this.userName;
        ServerRequest request = new ServerRequest(listener, this.connectionStore.getCurrent(), 8, query, panelId);
        // The delay is carried in the request.
        request.setDelay(delay);
        this.pendingRequests.add(request);
        // The panel status listener is started here and stopped in onRequestDone only when a type
        // 8 reply reports OK.
        if (this.panelStatusListener != null) {
            this.panelStatusListener.start();
        }
        // async selects executeAsync here, while sendXEvent maps its live flag the other
        // way round.
        if (async) {
            this.requestQueue.executeAsync(request);
        } else {
            this.requestQueue.addUniqueRequest(request);
        }
        return;
    }

    public final void sendXEvent(EventSink listener, String cellId, String panelId, String value, String type, boolean live) {
        String query = "api/xevent?id=" + URLEncoder.encode(cellId) + "&value=" + URLEncoder.encode(value) + "&type=" + URLEncoder.encode(type) + "&password=" + URLEncoder.encode(this.connectionStore.getCurrentPassword());
        ServerRequest request = new ServerRequest(listener, this.connectionStore.getCurrent(), query, panelId, cellId);
        this.pendingRequests.add(request);
        if (live) {
            this.requestQueue.addOrReplace(request);
        } else {
            this.requestQueue.executeAsync(request);
        }
        return;
    }

    public final void setConnectionStore(ConnectionStore store) {
        this.connectionStore = store;
        return;
    }

    @Override
    public final void onRequestDone(ServerRequest request) {
        // Replies to requests removed by reset, or already handled, are dropped here.
        if (!this.pendingRequests.contains(request)) {
            return;
        }
        this.pendingRequests.remove(request);
        Result res = request.getResponse();
        if (this.connectionStore != null) {
            // The address type is recorded even for failed replies.
            this.connectionStore.setAddressType(res.addressType);
        }
        if (!res.success) {
            failRequest(request);
            return;
        }
        Connection connection = request.getConnection();
        // A changed profile is pushed to the store once and then marked unchanged.
        if ((connection != null) && (connection.proxy != null) && (connection.proxy.isSwapped() == true) && (this.connectionStore != null)) {
            this.connectionStore.updateProxy(connection);
            connection.proxy.resetSwapped();
        }
        try {
            // A body that is not a JSON object raises ClassCastException and malformed JSON raises
            // JSONException; both end in failRequest below.
            JSONObject response = (JSONObject) new JSONTokener(res.body).nextValue();
            // System status replies skip the OK check: a non-empty HGVersion counts as success,
            // and anything else is read as a status code.
            if (request.getType() == 32) {
                String hgVersion = response.optString("HGVersion");
                if (hgVersion.length() > 0) {
                    // Without a listener the connection's proxy fields are neither refreshed nor
                    // saved.
                    if (request.getListener() != null) {
                        // The reported proxy support and resources version are written onto the
                        // request's connection and saved to the store before the listener sees
                        // them.
                        request.getConnection().proxySupport = response.optBoolean("ProxySupport", false);
                        request.getConnection().resourcesVersion = response.optString("ResourcesVersion", "");
                        this.connectionStore.update(request.getConnection());
                        ApiResult result = new ApiResult(response.optString("ServerName"), hgVersion, response.optInt("ProjectVersion"), request.getConnection(), response.optString("UUID"));
                        request.getListener().onSystemStatus(result);
                    }
                    return;
                }
                handleStatus(response);
                return;
            }
            // Every other type needs StatusText OK in any letter case; a non-OK status both maps
            // its code and fails the request, so the listener hears onRequestFailed.
            if (!response.optString("StatusText").equalsIgnoreCase("OK")) {
                handleStatus(response);
                failRequest(request);
                return;
            }
            if (this.connectionStore != null) {
                // Index 4 is selected for each OK reply of the non-status types.
                this.connectionStore.setStatusCode(4);
            }
            switch (request.getType()) {
                case 1:
                    if (request.getListener() != null) {
                        JSONArray jsonList = response.optJSONArray("MobileDisplayProperties");
                        request.getListener().onEvent(request.getType(), jsonList);
                    }
                    // The version is updated from panel-list and panel-status replies only.
                    updateProjectVersion(response);
                    return;
                case 4:
                    if (request.getListener() != null) {
                        JSONObject jsonObject = response.optJSONObject("MobileDisplayProperties");
                        request.getListener().onEvent(request.getType(), request.getPanelId(), jsonObject);
                    }
                    return;
                case 8:
                    // The listener is stopped before dispatch, even when the request has no
                    // listener.
                    if (this.panelStatusListener != null) {
                        this.panelStatusListener.stop();
                    }
                    if (request.getListener() != null) {
                        JSONArray jsonArray = response.optJSONArray("CellValues");
                        if (jsonArray != null) {
                            request.getListener().onEvent(request.getType(), request.getPanelId(), jsonArray);
                        } else {
                            // A panel status reply with no CellValues is read as a status code,
                            // and the listener gets no event.
                            handleStatus(response);
                        }
                    }
                    updateProjectVersion(response);
                    return;
                case 16:
                    if (request.getListener() != null) {
                        // For an xevent the reply body is not passed on; the listener gets the
                        // panel and cell ids of the sent event.
                        response.optJSONArray("MobileDisplayProperties");
                        request.getListener().onEvent(request.getType(), request.getPanelId(), request.getCellId());
                    }
                    return;
                case 64:
                    if (request.getListener() != null) {
                        JSONArray jsonArray = response.optJSONArray("CamerasProperties");
                        request.getListener().onEvent(request.getType(), jsonArray);
                    }
                    return;
                // Unknown types are accepted silently, with index 4 already selected.
                default:
                    return;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        // Reached only after a parse error.
        failRequest(request);
        return;
    }

    public final void setUserName(String userName) {
        this.userName = URLEncoder.encode(userName);
        return;
    }

    public final void reset() {
        this.pendingRequests.clear();
        // Pending requests are forgotten before the queue is cleared and the worker stopped, so a
        // reply still in flight is ignored by onRequestDone.
        this.requestQueue.clearQueue();
        this.requestQueue.stopWorker();
        return;
    }

    public final void requestCameraConfig(EventSink listener, Connection connection) {
        // Type 64; the reply's CamerasProperties array goes to the listener.
        ServerRequest request = new ServerRequest(listener, connection, 64, "api/camconf");
        this.pendingRequests.add(request);
        this.requestQueue.executeAsync(request);
        return;
    }

    public final void requestPanelStatusOnce(EventSink listener, String panelId) {
        // A one-off status read: no delay, and queued through addUniqueRequest rather than
        // executeAsync.
        requestPanelStatus(listener, panelId, 0, false);
        return;
    }

    public final void restartWorker() {
        this.requestQueue.restartWorker();
        return;
    }

    public final void resetProjectVersion() {
        // With 0 stored, the next reported version is recorded without a change notification.
        this.projectVersion = 0;
        return;
    }
}
