package eu.evlavan.homer;

final class CommandRepeatRunnable implements Runnable {
    final CameraPreviewActivity activity;

    CommandRepeatRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // When pendingUrl is empty, nothing is loaded and pendingRunnable is removed from
        // pendingHandler.
        if(!this.activity.pendingCommand.equals("")) {
            this.activity.sendCommand(this.activity.pendingCommand);
        } else {
            this.activity.commandHandler.removeCallbacks(this.activity.commandRunnable);
        }

    }
}
