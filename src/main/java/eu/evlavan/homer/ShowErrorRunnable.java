package eu.evlavan.homer;

final class ShowErrorRunnable implements Runnable {
    private final int position;
    final CameraErrorListener owner;

    ShowErrorRunnable(CameraErrorListener cameracallback, int deviceIndex) {
        owner = cameracallback;
        position = deviceIndex;
    }
    /**
     * Passes the device index captured at construction on to the activity's onDeviceEvent.
     */
    public final void run() {
        owner.activity.onError(position);
    }
}
