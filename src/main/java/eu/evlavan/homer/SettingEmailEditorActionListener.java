/*
 * Stores the e-mail typed into the settings dialog when the keyboard's Done key is pressed, then
 * hides the keyboard and closes the dialog that the activity keeps in its dialog field.
 */
package eu.evlavan.homer;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.miravel.wihome.R;

final class SettingEmailEditorActionListener implements TextView.OnEditorActionListener {

	SettingEmailEditorActionListener(ServerCloudSettingActivity xiActivity, View xiView) {
		activity = xiActivity;
		view = xiView;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    // Only Done is handled here. Any other action returns false, so the editor keeps its usual
	    // behaviour for it.
	    if (actionId == EditorInfo.IME_ACTION_DONE) {    
		    // The text is read from the dialog view given at construction, not from v, the view
		    // that fired the event.
		    EditText text = (EditText) view.findViewById(R.id.dialoganswer);
		    // Slot 3 is also written by SettingEmailDialogClickListener, so the Done key and
		    // the OK button store the value the same way.
		    activity.setCredential(3, text.getText().toString());
		    activity.hideKeyboard(view);
		    // Pressing Done skips the dialog's buttons, so the stored dialog is closed here.
		    if (activity.dialog != null) {
		    	activity.dialog.dismiss();
		    }
		    // Returning true consumes the Done action, so the editor does not also act on it.
		    return true;
		}
		return false;
    }
	
	final ServerCloudSettingActivity activity;
    private final View view;
}
