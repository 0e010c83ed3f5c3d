/*
 * Delivers an error code to the activity of a CameraErrorListener. The code is fixed at
 * construction, but the activity is read through owner.activity only when run() executes.
 */
package eu.evlavan.homer;

final class ShowErrorRunnable implements Runnable {
    private final int errorCode;
    final CameraErrorListener owner;

    ShowErrorRunnable(CameraErrorListener listener, int errno) {
        owner = listener;
        errorCode = errno;
    }
    /**
     * Passes the error code captured at construction on to the activity's onError.
     */
    public final void run() {
        owner.activity.onError(errorCode);
    }
}
