/*
 * Cancel button of the LAN password input dialog: it only hides the soft keyboard for the dialog's
 * view, so no pending value is set and the activity keeps what it had.
 */
package eu.evlavan.homer;

import android.view.View;

final class LanPasswordDismissListener implements android.content.DialogInterface.OnClickListener {
    final ServerLanPasswordChangeActivity activity;

    private final View view;

    LanPasswordDismissListener(ServerLanPasswordChangeActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public final void onClick(android.content.DialogInterface dialog, int which) {
        activity.hideKeyboard(view);
    }
}
