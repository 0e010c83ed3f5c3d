/*
 * Dialog button handler that only hides the soft keyboard for the given view; it does not pass on
 * any text the user entered.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;

final class ServerDismissDialogListener implements DialogInterface.OnClickListener {
	
	ServerDismissDialogListener(ServerLanSettingActivity activity, View view)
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
	}
}
