package eu.evlavan.homer;

public final class DeviceInfo {
    public String location;
    public String iconUrl;
    public String description;
    public String subtitle;
    public String title;
    public String thumbnailUrl;
    public int height;
    public int width;
    public double latitude;
    public double longitude;
    public double altitude;
    public double scale;
    public double rating;
    public long updatedAt;
    public int count;
    public int priority;
    public int sortOrder;
    public boolean enabled = false;
    private boolean pinned = false;
    private boolean active = false;
    private long activeSince = 0;


    /**
     * activeSince is stamped in whole epoch seconds, and only when becoming active. Deactivating
     * keeps the last stamp.
     */
    public final void setActive(boolean active) {
        if(active) {
            this.activeSince = System.currentTimeMillis() / 1000L;
        }

        this.active = active;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public final boolean isPinned() {
        return this.pinned;
    }
}
