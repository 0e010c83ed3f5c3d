/*
 * Keyboard Done handler for a settings value dialog. It passes the typed text and the fixed index
 * to setCredential, hides the keyboard and dismisses the stored dialog, matching the confirm
 * button path.
 */
package eu.evlavan.homer;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.miravel.wihome.R;

final class IndexedValueEditorActionListener implements TextView.OnEditorActionListener {

	IndexedValueEditorActionListener(ServerCloudSettingActivity xiActivity, View xiView, int xiIndex) {
		activity = xiActivity;
		view = xiView;
		index = xiIndex;
	}
	
	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    // Any action other than Done returns false, leaving the event to the text field's default
	    // handling.
	    if (actionId == EditorInfo.IME_ACTION_DONE) {    
		    EditText text = (EditText) view.findViewById(R.id.dialoganswer);
		    activity.setCredential(index, text.getText().toString());
		    activity.hideKeyboard(view);
		    // Guarded because the activity's dialog field may hold no dialog.
		    if (activity.dialog != null) {
		    	activity.dialog.dismiss();
		    }
		    return true;
		}
		return false;
    }
	
	final ServerCloudSettingActivity activity;
    private final int index;
    private final View view;
}
