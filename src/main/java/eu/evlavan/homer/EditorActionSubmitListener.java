/*
 * Lets the keyboard's Done action submit an edit dialog the way its OK button would. The answer,
 * field type and tag index go to setConnectionField, the keyboard is hidden and the activity's
 * current dialog, if any, is closed.
 */
package eu.evlavan.homer;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.miravel.wihome.R;

final class EditorActionSubmitListener implements TextView.OnEditorActionListener {
	final ConnectionEditActivity activity;
	private final View view;
	private final int itemType;

	EditorActionSubmitListener(ConnectionEditActivity activity, View view, int itemType) {
		this.activity = activity;
		this.view = view;
		this.itemType = itemType;
	}

	@Override
	public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		boolean retval = false;
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			String text = ((EditText) view.findViewById(R.id.dialoganswer)).getText().toString();
			activity.setConnectionField(itemType, text, ((Integer) view.getTag()).intValue());
			activity.hideKeyboard(view);
			if (activity.dialog != null) {
				activity.dialog.dismiss();
			}
			// Returning true marks the action as handled; any other action returns false, so the
			// default behaviour runs.
			retval = true;
		}
		return retval;
	}
}
