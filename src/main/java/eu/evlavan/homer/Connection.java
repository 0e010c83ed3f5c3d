/*
 * Mutable record of one saved server connection: addresses, credentials, access modes, server
 * build data and favorite panel tags. Public fields default to empty strings, zero, -1 or
 * DISABLED, so callers can read them before anything is loaded. Favorites live in a private list
 * that joinFavorites and parseFavorites turn into one comma-separated string and back.
 * addFavorite, removeFavorite and isFavorite compare tags by equals.
 */
package eu.evlavan.homer;

import eu.evlavan.homer.connection.ProxyProfile;
import eu.evlavan.homer.types.ConnectionMode;

import java.util.ArrayList;
import java.util.Iterator;

public final class Connection {
    public String label = "";
    public String lanAddress = "";
    public String wanAddress = "";
    public String password = "";
    public String sessionPassword = "";
    public boolean upnpEnabled = false;
    public int color = 0;
    public long lastSeen = -1;
    public ConnectionMode connectionMode;
    public String lastAddress = "";
    public int addressType = 0;
    public int networkType = -1;
    public int failedRequests = 0;
    public int wanTries = 0;
    public boolean autoSelected = true;
    public String homerVersion = "";
    public String deviceUUID = "";
    public int projectVersion = 0;
    public String associatedWiFi = "";
    public boolean autoConnect = false;
    public String lastPanelId = "";
    public boolean workWithFavorites = false;
    public ConnectionMode remoteAccessMode = ConnectionMode.DISABLED;
    public boolean proxySupport = false;
    public int cloudState = 0;
    public String resourcesVersion = "";
    public ProxyProfile proxy;
    public boolean foundByMdns = false;
    public long id;
    /**
     * Raw list of String tags; every method casts its elements to String.
     */
    private final ArrayList favoritePanels = new ArrayList();

    /**
     * connectionMode starts as DISABLED. proxy stays null until assigned.
     */
    public Connection() {
        this.connectionMode = ConnectionMode.DISABLED;
    }


    /**
     * Joins tags with commas, so [a, b] gives "a,b". No tags gives "".
     */
    public final String joinFavorites() {
        String labels = new String();

        String joined;
        String tag;
        // Each pass appends the tag and a trailing comma, so [a, b] builds "a,b," before the trim
        // below.
        for(Iterator iterator = this.favoritePanels.iterator(); iterator.hasNext(); labels = new StringBuilder(String.valueOf(labels)).append(tag).append(",").toString()) {
            tag = (String)iterator.next();
        }

        joined = labels;
        // Drops the comma appended after the last tag. Only lengths above one are trimmed, so a
        // lone empty tag gives ",".
        if(labels.length() > 1) {
            joined = labels.substring(0, labels.length() - 1);
        }

        return joined;
    }

    /**
     * Rejects a tag equal to one already held, returning false and leaving the list unchanged.
     */
    public final boolean addFavorite(String tag) {
        Iterator iterator = this.favoritePanels.iterator();

        while(iterator.hasNext()) {
            // Exact, case-sensitive match: "A" and "a" are different tags.
            if(((String)iterator.next()).equals(tag)) {
                return false;
            }
        }

        // Stores a new String, not the caller's instance.
        this.favoritePanels.add(new String(tag));
        return true;
    }

    /**
     * Removes the first equal tag. Returns false when none matches.
     */
    public final boolean removeFavorite(String tag) {
        Iterator iterator = this.favoritePanels.iterator();

        String current;
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            // The loop ends only on a match, leaving current at the matching element.
            current = (String)iterator.next();
        } while(!current.equals(tag));

        // remove(Object) drops the first element equal to current, which is the one just found.
        this.favoritePanels.remove(current);
        return true;
    }

    public final boolean isFavorite(String tag) {
        Iterator iterator = this.favoritePanels.iterator();

        while(iterator.hasNext()) {
            if(((String)iterator.next()).equals(tag)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces all tags. Empty pieces are skipped, so ",a,,b," gives [a, b] and "" gives no tags.
     * Unlike addFavorite, duplicates are kept.
     */
    public final void parseFavorites(String text) {
        this.favoritePanels.clear();
        String[] parts;
        // text must be non-null. split drops trailing empty pieces and the length check skips the
        // others, so ",a" yields [a]. A tag that contained a comma when joined comes back as
        // several tags.
        int count = (parts = text.split(",")).length;

        for(int index = 0; index < count; ++index) {
            String part = parts[index];
            if(part.length() > 0) {
                this.favoritePanels.add(part);
            }
        }

    }
}
