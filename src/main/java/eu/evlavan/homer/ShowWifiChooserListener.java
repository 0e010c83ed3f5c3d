/*
 * Dialog button that moves from the Wi-Fi dialog to the network chooser on the LAN settings
 * activity.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;

/**
 * Choose button of the Wi-Fi dialog: hides the keyboard, calls showWifiChooser, then closes
 * the dialog.
 */
final class ShowWifiChooserListener implements DialogInterface.OnClickListener
{
	ShowWifiChooserListener(ServerLanSettingActivity activity, View view)
	{
		this.activity = activity;
		this.view = view;
	}
	
	final ServerLanSettingActivity activity;
	private final View view;
	
	@Override
	public final void onClick(DialogInterface dialog, int id) 
	{
		// The keyboard is hidden before the chooser opens, so it does not stay over the new list.
		activity.hideKeyboard(view);
		ServerLanSettingActivity.showWifiChooser(activity);
		// The dialog is dismissed only after showWifiChooser has been called.
		dialog.dismiss();
	}
}
