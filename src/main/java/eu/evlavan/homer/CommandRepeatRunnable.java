/*
 * Repeat step for a held camera command. pendingCommand must be non-null because equals is called
 * on it; an empty value cancels commandRunnable's pending posts instead of sending.
 */
package eu.evlavan.homer;

final class CommandRepeatRunnable implements Runnable {
    final CameraPreviewActivity activity;

    CommandRepeatRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // When pendingCommand is empty, nothing is sent and commandRunnable is removed from
        // commandHandler.
        if(!this.activity.pendingCommand.equals("")) {
            this.activity.sendCommand(this.activity.pendingCommand);
        } else {
            this.activity.commandHandler.removeCallbacks(this.activity.commandRunnable);
        }

    }
}
