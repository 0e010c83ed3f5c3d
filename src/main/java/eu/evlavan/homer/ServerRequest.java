package eu.evlavan.homer;

import eu.evlavan.homer.core.EventSink;

/**
 * One API call: its type code, relative URL, owning listener and connection, and the Result stored
 * once it completes.
 */
public final class ServerRequest {
    private final EventSink listener;
    private final Connection connection;
    private final int type;
    private final String url;
    private int delay;
    private String panelId;
    private String cellId;
    private Result response;

    public ServerRequest(EventSink listener, Connection connection, int type, String url) {
        super();
        this.listener = listener;
        this.connection = connection;
        this.type = type;
        this.url = url;
        return;
    }

    public ServerRequest(EventSink listener, Connection connection, int type, String url, String panelId) {
        this(listener, connection, type, url);
        this.panelId = panelId;
        return;
    }

    /**
     * Always type 16. cellId holds the cell id given to sendXEvent and is passed back through
     * onEvent.
     */
    public ServerRequest(EventSink listener, Connection connection, String url, String panelId, String cellId) {
        this(listener, connection, 16, url, panelId);
        this.cellId = cellId;
        return;
    }

    public final Connection getConnection() {
        return connection;
    }

    /**
     * Holds the delay in ms before the worker sends it, set by requestPanelStatus.
     */
    public final void setDelay(int delay) {
        this.delay = delay;
        return;
    }

    public final void setResponse(Result response) {
        this.response = response;
        return;
    }

    public final String getUrl() {
        return url;
    }

    public final String getPanelId() {
        return panelId;
    }

    public final String getCellId() {
        return cellId;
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

    public final int getDelay() {
        return delay;
    }
}
