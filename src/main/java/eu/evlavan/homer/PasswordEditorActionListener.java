/*
 * Keyboard Done handler for the password dialog. It stores the text, refreshes the list, hides the
 * keyboard and dismisses the stored dialog itself, since no dialog button was pressed.
 */
package eu.evlavan.homer;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.miravel.wihome.R;

final class PasswordEditorActionListener implements TextView.OnEditorActionListener {

	PasswordEditorActionListener(ServerCloudListActivity xiActivity, View xiView) {
		activity = xiActivity;
		view = xiView;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    // Returning false for other action ids lets the text field handle them normally.
	    if (actionId == EditorInfo.IME_ACTION_DONE) {    
		    EditText text = (EditText) view.findViewById(R.id.dialoganswer);
		    activity.password = text.getText().toString();
		    activity.adapter.notifyDataSetChanged();
		    activity.hideKeyboard(view);
		    if (activity.dialog != null) {
		    	activity.dialog.dismiss();
		    }	
		    return true;
		}
		return false;
    }
	
	final ServerCloudListActivity activity;
    private final View view;
}
