/*
 * Handles the keyboard Done action in the LAN setting dialog. It stores the typed text as a
 * pending value, hides the keyboard and dismisses the activity's dialog, matching what
 * LanSettingOkListener does for the OK button.
 */
package eu.evlavan.homer;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.miravel.wihome.R;

final class LanSettingEditorListener implements android.widget.TextView.OnEditorActionListener {

	final ServerLanSettingActivity activity;

	private final View view;

	LanSettingEditorListener(ServerLanSettingActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	public final boolean onEditorAction(android.widget.TextView textView, int actionId, android.view.KeyEvent event) {
		// The answer always goes to pending key 3.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			String text = ((EditText) view.findViewById(R.id.dialoganswer)).getText().toString();
			activity.setPendingValue(3, text);
			activity.hideKeyboard(view);
			// Dismissal is done here because an editor action does not close the dialog by itself.
			if (activity.dialog != null)
				activity.dialog.dismiss();
			return true;
		} else {
			return false;
		}
	}
}
