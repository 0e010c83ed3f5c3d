/*
 * Hides the soft keyboard tied to the given view when a dialog button is pressed, and changes no
 * connection field.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;

final class KeyboardHideListener implements DialogInterface.OnClickListener {
	final ConnectionEditActivity activity;
	private final View view;

	KeyboardHideListener(ConnectionEditActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.hideKeyboard(this.view);
	}
}
