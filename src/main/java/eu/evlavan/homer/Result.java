/*
 * Immutable outcome of one server request; every field is final and set by the constructors.
 */
package eu.evlavan.homer;

/**
 * RequestManager's answer to one request: whether the server answered, its reply, and the route
 * that reached it (0 none, 1 LAN, 2 WAN, 3 cloud).
 */
public final class Result {
    public final boolean success;
    public final String body;
    public final int addressType;
    public final int networkType;

    /** No answer. */
    public Result() {
        // The no-argument form means failure: null body, addressType 0 and networkType -1, the
        // same as Connection's defaults.
        this(false, null, 0, -1);
    }

    public Result(boolean success, String body, int addressType, int networkType) {
        this.success = success;
        this.body = body;
        this.addressType = addressType;
        this.networkType = networkType;
    }
}
