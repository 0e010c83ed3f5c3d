package eu.evlavan.homer;

import android.content.DialogInterface;

/**
 * Cancelling the dialog finishes the activity with the same -1 result as confirming.
 */
final class CancelCloseListener implements DialogInterface.OnCancelListener {
    final ServerCloudCreateActivity activity;

    CancelCloseListener(ServerCloudCreateActivity activity) {
        super();
        this.activity = activity;
        return;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        this.activity.setResult(-1);
        this.activity.finish();
        return;
    }
}
