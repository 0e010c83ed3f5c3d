/*
 * Paired with CancelCloseListener, so confirming and cancelling the dialog end the activity the
 * same way.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the dialog and finishes the activity with Activity.RESULT_OK.
 */
final class ConfirmCloseListener implements DialogInterface.OnClickListener {
    final ServerCloudCreateActivity activity;

    ConfirmCloseListener(ServerCloudCreateActivity activity) {
        super();
        this.activity = activity;
        return;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before finishing so it does not outlive the activity's window.
        dialog.dismiss();
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
        return;
    }
}
