/*
 * Mutable holder for one cell's display and value settings. Callers read and write the public
 * fields directly; only the pinned, active and activeSince state is private behind accessors.
 */
package eu.evlavan.homer;

public final class CellSetting {
    public String displayType;
    public String typeNumber;
    public String description;
    public String displayValueString;
    public String objectId;
    public String iconIndex;
    public int row;
    public int column;
    public double minimum;
    public double maximum;
    public double step;
    public double initialValue;
    public double currentValue;
    public long cellIndex;
    public int displayMode;
    public int displayValue;
    public int preset;
    public boolean scaled = false;
    private boolean pinned = false;
    private boolean active = false;
    /**
     * No getter is shown for activeSince, and it stays 0 until the first setActive(true).
     */
    private long activeSince = 0;


    /**
     * activeSince is stamped in whole epoch seconds, and only when becoming active. Deactivating
     * keeps the last stamp.
     */
    public final void setActive(boolean active) {
        if(active) {
            // Integer division drops the milliseconds, so 12,345 ms is stored as 12.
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
