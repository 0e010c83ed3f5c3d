/*
 * Maps three connection modes to integer codes 0 to 2 and back.
 */
package eu.evlavan.homer.types;

public enum ConnectionMode {

    DISABLED(0),
    CLOUD(1),
    WAN(2);

    private int value;

    ConnectionMode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static ConnectionMode fromValue(int value) {
        for (ConnectionMode e: values()) {
            if (e.value == value) return e;
        }

        // An unknown code, such as 7, falls back to DISABLED rather than throwing.
        return DISABLED;
    }
}
