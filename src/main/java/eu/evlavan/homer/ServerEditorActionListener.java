/*
 * Lets the keyboard's Done action confirm the server edit dialog. It saves the text as the pending
 * value for itemIndex, hides the keyboard and dismisses the activity's dialog, just as the confirm
 * button would.
 */
package eu.evlavan.homer;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.miravel.wihome.R;

final class ServerEditorActionListener implements TextView.OnEditorActionListener 
{
	ServerEditorActionListener(ServerLanSettingActivity activity, View view, int itemIndex)
	{
		this.activity = activity;
		this.view = view;
		this.itemIndex = itemIndex;
	}

	final ServerLanSettingActivity activity;
	private final View view;
	private final int itemIndex;
	
	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		boolean handled = false;
		// Any other action returns false, so the system applies its default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			EditText input = (EditText) view.findViewById(R.id.dialoganswer);
			String val = input.getText().toString();
			activity.setPendingValue(itemIndex, val);
			activity.hideKeyboard(view);
			// The activity's dialog field may be null; in that case dismissal is skipped.
			if (activity.dialog != null)
				activity.dialog.dismiss();
			handled = true;
		};
		return handled;
	}
}
