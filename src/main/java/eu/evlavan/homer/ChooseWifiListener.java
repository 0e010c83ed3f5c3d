/*
 * Dialog button handler in the connection editor: it hides the soft keyboard for the given view,
 * opens the Wi-Fi chooser, then dismisses the dialog.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;

final class ChooseWifiListener implements DialogInterface.OnClickListener {
	final ConnectionEditActivity activity;
	private final View view;

	ChooseWifiListener(ConnectionEditActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The keyboard is hidden before dismissing, while the view still has its window token. The
		// Wi-Fi list is offered after that.
		this.activity.hideKeyboard(this.view);
		this.activity.chooseWifi();
		dialog.dismiss();
	}
}
