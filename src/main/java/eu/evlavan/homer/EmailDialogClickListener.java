/*
 * Confirm handler for the email input dialog: it reads the dialoganswer field of the dialog's
 * view, stores the text as the list screen's email, refreshes the list so row 0 shows it, and
 * hides the keyboard.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

final class EmailDialogClickListener implements android.content.DialogInterface.OnClickListener {

	EmailDialogClickListener(ServerCloudListActivity xiActivity, View xiView) {
		activity = xiActivity;
		view = xiView;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		EditText text = (EditText) view.findViewById(R.id.dialoganswer);
	    activity.email = text.getText().toString();
	    activity.adapter.notifyDataSetChanged();
	    activity.hideKeyboard(view);
    }
	
	final ServerCloudListActivity activity;
    private final View view;
}
