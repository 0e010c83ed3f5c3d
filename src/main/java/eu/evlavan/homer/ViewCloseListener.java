/*
 * Button handler that hides the soft keyboard for the given view and stores nothing, unlike the
 * answer listeners.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;

final class ViewCloseListener implements DialogInterface.OnClickListener {
    final ServerCloudCreateActivity activity;
    private final View view;

    ViewCloseListener(ServerCloudCreateActivity activity, View view) {
        super();
        this.activity = activity;
        this.view = view;
        return;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.hideKeyboard(this.view);
        return;
    }
}
