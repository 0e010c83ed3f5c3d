/*
 * Dialog button handler that reads the text typed in the dialog's dialoganswer field, stores it as
 * credential slot 3 on the cloud settings activity, and hides the keyboard.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

final class SettingEmailDialogClickListener implements android.content.DialogInterface.OnClickListener {

    SettingEmailDialogClickListener(ServerCloudSettingActivity xiActivity, View xiView) {
		activity = xiActivity;
		view = xiView;
	}

    @Override
	public final void onClick(DialogInterface dialog, int which) {
		// view must contain dialoganswer, or findViewById returns null and the next line throws.
		EditText text = (EditText) view.findViewById(R.id.dialoganswer);
	    // Slot 3 is also written by SettingEmailEditorActionListener for the Done key.
	    activity.setCredential(3, text.getText().toString());
	    activity.hideKeyboard(view);
    }

	final ServerCloudSettingActivity activity;
    private final View view;
}
