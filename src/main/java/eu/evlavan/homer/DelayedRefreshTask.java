package eu.evlavan.homer;

final class DelayedRefreshTask implements Runnable {
    private final int position;
    final CameraPreviewCallback2 owner;

    DelayedRefreshTask(CameraPreviewCallback2 cameracallback, int deviceIndex) {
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
