/*
 * Lets the keyboard's Done action finish the text setting dialog. Non-empty text is saved and the
 * list is rebuilt; the dialog is dismissed in both cases whenever it is set.
 */
package eu.evlavan.homer;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

final class UserSettingsEditorListener implements TextView.OnEditorActionListener
{ 
	UserSettingsEditorListener(UserSettingsActivity activity, EditText input, SettingItem item)
	{
		this.activity = activity;
		this.input = input;
		this.item = item;
	}
	
	final UserSettingsActivity activity;
	private final EditText input;
	private final SettingItem item;
	
	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			String text = input.getText().toString();
			// Empty text closes the dialog without saving, but the method returns false, so the
			// default Done handling still runs.
			if (text == null || text.length() == 0)
			{
				if (activity.dialog != null)
					activity.dialog.dismiss();		
			}
			else
			{
				this.item.setStringValue(text);
				activity.adapter = new SettingsAdapter(activity, activity, activity.settings.getItems());
				activity.settingsList.setAdapter(activity.adapter);		
				if (activity.dialog != null)
					activity.dialog.dismiss();
				// Only a saved edit reports the action as consumed.
				handled = true;		
			}
		}
		return handled;
	}
}
