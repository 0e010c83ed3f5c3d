/*
 * Confirm handler for a settings value dialog: the entered text is passed to setCredential
 * together with the index fixed at construction, so one class can serve different indexes. The
 * keyboard is then hidden.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

final class IndexedValueDialogClickListener implements android.content.DialogInterface.OnClickListener {

    IndexedValueDialogClickListener(ServerCloudSettingActivity xiActivity, View xiView, int xiIndex) {
		activity = xiActivity;
		view = xiView;
		index = xiIndex;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only the dialoganswer field of the stored view is read; the dialog and button arguments
		// are not used.
		EditText text = (EditText) view.findViewById(R.id.dialoganswer);
	    activity.setCredential(index, text.getText().toString());
	    activity.hideKeyboard(view);
    }

	final ServerCloudSettingActivity activity;
    private final int index;
    private final View view;
}
