package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;

/**
 * Confirm button of the server settings dialog: hides the keyboard, calls showWifiChooser, then closes
 * the dialog.
 */
final class ServerDialogConfirmListener implements DialogInterface.OnClickListener
{
	ServerDialogConfirmListener(ServerLanSettingActivity activity, View view)
	{
		this.activity = activity;
		this.view = view;
	}
	
	final ServerLanSettingActivity activity;
	private final View view;
	
	@Override
	public final void onClick(DialogInterface dialog, int id) 
	{
		activity.hideKeyboard(view);
		ServerLanSettingActivity.showWifiChooser(activity);
		dialog.dismiss();
	}
}
