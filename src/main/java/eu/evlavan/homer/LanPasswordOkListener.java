/*
 * OK button of a LAN password input dialog: it records the typed text as a pending value under the
 * dialog's id and hides the keyboard. The dialog closes through its own button handling.
 */
package eu.evlavan.homer;

import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

final class LanPasswordOkListener implements android.content.DialogInterface.OnClickListener {

	final ServerLanPasswordChangeActivity activity;

	private final View dialogView;
	private final int dialogId;

	LanPasswordOkListener(ServerLanPasswordChangeActivity activity, View inputView, int tag) {
		this.activity = activity;
		dialogView = inputView;
		dialogId = tag;
	}

	public final void onClick(android.content.DialogInterface dialog, int which) {
		String answer = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
		activity.setPendingValue(dialogId, answer);
		activity.hideKeyboard(dialogView);
	}
}
