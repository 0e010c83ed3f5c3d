package eu.evlavan.homer;

import eu.evlavan.homer.connection.SwapEndpoints;
import eu.evlavan.homer.types.ConnectionMode;

import java.util.ArrayList;
import java.util.Iterator;

public final class Connection {
    public String label = "";
    public String password = "";
    public String address = "";
    public String gateway = "";
    public String hostname = "";
    public boolean enabled = false;
    public int retries = 0;
    public long lastSeen = -1;
    public ConnectionMode connectionMode;
    public String token = "";
    public int port = 0;
    public int channel = -1;
    public int maxRetries = 0;
    public int sampleRate = 0;
    public boolean autoConnect = true;
    public String region = "";
    public String model = "";
    public int version = 0;
    public String serial = "";
    public boolean secure = false;
    public String nickname = "";
    public boolean dirty = false;
    public ConnectionMode status = ConnectionMode.DISABLED;
    public boolean locked = false;
    public int cloudState = 0;
    public String notes = "";
    public SwapEndpoints profile;
    public boolean flagged = false;
    public long createdAt;
    private final ArrayList tags = new ArrayList();

    /**
     * connectionMode starts as DISABLED. profile stays null until assigned.
     */
    public Connection() {
        this.connectionMode = ConnectionMode.DISABLED;
    }


    /**
     * Joins tags with commas, so [a, b] gives "a,b". No tags gives "".
     */
    public final String joinTags() {
        String labels = new String();

        String joined;
        String tag;
        for(Iterator iterator = this.tags.iterator(); iterator.hasNext(); labels = new StringBuilder(String.valueOf(labels)).append(tag).append(",").toString()) {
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
    public final boolean addTag(String tag) {
        Iterator iterator = this.tags.iterator();

        while(iterator.hasNext()) {
            if(((String)iterator.next()).equals(tag)) {
                return false;
            }
        }

        // Stores a new String, not the caller's instance.
        this.tags.add(new String(tag));
        return true;
    }

    /**
     * Removes the first equal tag. Returns false when none matches.
     */
    public final boolean removeTag(String tag) {
        Iterator iterator = this.tags.iterator();

        String current;
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            current = (String)iterator.next();
        } while(!current.equals(tag));

        this.tags.remove(current);
        return true;
    }

    public final boolean hasTag(String tag) {
        Iterator iterator = this.tags.iterator();

        while(iterator.hasNext()) {
            if(((String)iterator.next()).equals(tag)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces all tags. Empty pieces are skipped, so ",a,,b," gives [a, b] and "" gives no tags.
     * Unlike addTag, duplicates are kept.
     */
    public final void parseTags(String text) {
        this.tags.clear();
        String[] parts;
        int count = (parts = text.split(",")).length;

        for(int index = 0; index < count; ++index) {
            String part = parts[index];
            if(part.length() > 0) {
                this.tags.add(part);
            }
        }

    }
}
