/*
 * Dialog button handler for the settings screen that hides the soft keyboard shown for the given
 * input view, without passing the entered text anywhere.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;

final class SettingButtonDismissListener implements android.content.DialogInterface.OnClickListener {

	SettingButtonDismissListener(ServerCloudSettingActivity xiActivity, View xiView) {
		activity = xiActivity;
		view = xiView;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    activity.hideKeyboard(view);
    }

	final ServerCloudSettingActivity activity;
    private final View view;
}
