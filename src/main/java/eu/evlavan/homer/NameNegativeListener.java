/*
 * Cancel button of the name edit dialog: it only hides the soft keyboard and never calls
 * applyEdit, so the connection stays unchanged.
 */
package eu.evlavan.homer;

import android.view.View;

final class NameNegativeListener implements android.content.DialogInterface.OnClickListener {
    final ServerConfigurationActivity activity;

    private final View view;

    NameNegativeListener(ServerConfigurationActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public final void onClick(android.content.DialogInterface dialog, int which) {
        activity.hideKeyboard(view);
    }
}
