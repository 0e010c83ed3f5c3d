package eu.evlavan.homer;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancelling the dialog finishes the activity with the same RESULT_OK as confirming.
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
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
        return;
    }
}
