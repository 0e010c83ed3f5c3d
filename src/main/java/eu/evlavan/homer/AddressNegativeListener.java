/*
 * Cancel button of the WAN address dialog: it only hides the soft keyboard for the dialog's view
 * and leaves the connection's address and mode untouched.
 */
package eu.evlavan.homer;

import android.view.View;

final class AddressNegativeListener implements android.content.DialogInterface.OnClickListener {
    final ServerConfigurationActivity activity;

    private final View view;

    AddressNegativeListener(ServerConfigurationActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public final void onClick(android.content.DialogInterface dialog, int which) {
        activity.hideKeyboard(view);
    }
}
