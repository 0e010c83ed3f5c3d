/*
 * Confirm handler for the password dialog: it stores the entered text as the list screen's
 * password, refreshes the list so row 1 shows it masked or as none, and hides the keyboard.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

final class PasswordDialogClickListener implements android.content.DialogInterface.OnClickListener {

	PasswordDialogClickListener(ServerCloudListActivity xiActivity, View xiView) {
		activity = xiActivity;
		view = xiView;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		EditText text = (EditText) view.findViewById(R.id.dialoganswer);
	    // An empty entry is kept as an empty string, which the adapter shows as the none value.
	    activity.password = text.getText().toString();
	    activity.adapter.notifyDataSetChanged();
	    activity.hideKeyboard(view);
    }
	
	final ServerCloudListActivity activity;
	private final View view;
}
