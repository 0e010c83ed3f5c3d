package eu.evlavan.homer;

import eu.evlavan.homer.core.EventSink;

/**
 * One API call: its type code, relative URL, owning listener and project, and the Result stored
 * once it completes.
 */
public final class ServerRequest {
    private final EventSink listener;
    private final Connection project;
    private final int type;
    private final String url;
    private int extraFlags;
    private String panelId;
    private String value;
    private Result response;

    public ServerRequest(EventSink listener, Connection project, int type, String url) {
        super();
        this.listener = listener;
        this.project = project;
        this.type = type;
        this.url = url;
        return;
    }

    public ServerRequest(EventSink listener, Connection project, int type, String url, String id) {
        this(listener, project, type, url);
        this.panelId = id;
        return;
    }

    /**
     * Always type 16. value holds the id given to sendXEvent and is passed back through
     * onEventSent.
     */
    public ServerRequest(EventSink listener, Connection project, String url, String panelId, String value) {
        this(listener, project, 16, url, panelId);
        this.value = value;
        return;
    }

    public final Connection getProject() {
        return project;
    }

    /**
     * Holds the polling interval set by requestPanelStatus.
     */
    public final void setExtraFlags(int param) {
        this.extraFlags = param;
        return;
    }

    public final void setResponse(Result param) {
        this.response = param;
        return;
    }

    public final String getUrl() {
        return url;
    }

    public final String getPanelId() {
        return panelId;
    }

    public final String getValue() {
        return value;
    }

    public final Result getResponse() {
        return response;
    }

    public final int getType() {
        return type;
    }

    public final EventSink getListener() {
        return listener;
    }

    public final int getExtraFlags() {
        return extraFlags;
    }
}
