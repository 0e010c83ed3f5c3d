/*
 * Keeps its own copy of the connection list in the same order as its pages, so that page i always
 * shows connection i. setConnections rebuilds every page and keeps the current page index.
 * addConnection and showStatus find a connection by identity or by stored id through indexOf, so
 * they still find a connection after the store has rebuilt its objects. Page changes go to the
 * listener set through setSelectionListener.
 */
package eu.evlavan.homer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

import eu.evlavan.homer.Connection;

/**
 * The connection switcher of the panels screen (layout "panels", id connectionsSwipeView): one
 * page per stored connection, in the store's order, so a page index is an index into
 * ConnectionStore.getConnections(). A swipe to another page is reported to the selection listener;
 * the current connection's page shows the status text.
 */
public class ConnectionsSwipeView extends uk.co.jasonfry.android.tools.ui.SwipeView {

    /**
     * The entries are Connection objects. The list holds the same number of entries as there are
     * pages, in the same order.
     */
    private ArrayList connections = new ArrayList();

    public ConnectionsSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is handed to the base view's page-change callback unchanged.
     */
    public void setSelectionListener(uk.co.jasonfry.android.tools.ui.c listener) {
        setOnPageChangedListener(listener);
    }

    // rebuilds the pages, one per connection, showing its label
    public void setConnections(ArrayList connections) {
        // a copy, since the store clears and refills its own list on reload
        this.connections = new ArrayList(connections);
        // The page index is read before the pages are removed, so after a reload the same index is
        // shown again; for example, page 2 of 3 stays page 2.
        int page = getCurrentPage();
        removeAllPages();
        for (int i = 0; i < this.connections.size(); i++) {
            addPage(newPage(((Connection) this.connections.get(i)).label));
        }
        scrollToPage(page);
    }

    // shows the page of the given connection, adding one when it has none
    public void addConnection(Connection connection) {
        int index = indexOf(connection);
        if (index < 0) {
            // A connection not found is appended together with a new page at the end. With 3
            // pages, the new one gets index 3.
            this.connections.add(connection);
            addPage(newPage(connection.label));
            index = this.connections.size() - 1;
        }
        scrollToPage(index);
    }

    // puts the status text on the page of the given connection
    public void showStatus(String status, Connection connection) {
        int index = indexOf(connection);
        // A connection that is not shown is ignored, and no page is added for it.
        if (index >= 0) {
            ((TextView) getPage(index)).setText(status);
        }
    }

    /**
     * The connection must not be null, since its id is read. Id 0 means not stored, so only an
     * identical object matches it.
     */
    private int indexOf(Connection connection) {
        for (int i = 0; i < this.connections.size(); i++) {
            Connection c = (Connection) this.connections.get(i);
            // the store rebuilds its objects on reload, so a stored row is also matched by its id
            if (c == connection || (connection.id != 0 && c.id == connection.id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A centred single-line label, so a long connection name does not wrap inside the page.
     */
    private TextView newPage(String text) {
        TextView page = new TextView(getContext());
        page.setGravity(Gravity.CENTER);
        page.setSingleLine(true);
        page.setText(text);
        return page;
    }
}
