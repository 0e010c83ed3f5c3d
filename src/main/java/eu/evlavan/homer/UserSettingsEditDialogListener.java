/*
 * Confirm handler for a text setting dialog. It saves the typed text into the item, which saves
 * all settings, and then rebuilds the adapter so the list shows the new value.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.widget.EditText;

final class UserSettingsEditDialogListener implements DialogInterface.OnClickListener
{

	
	UserSettingsEditDialogListener(UserSettingsActivity activity, EditText input, SettingItem item)
	{
		this.activity = activity;
		this.input = input;
		this.item = item;
	}

	final UserSettingsActivity activity;
	private final EditText input;
	private final SettingItem item;
	
	@Override
	public final void onClick(DialogInterface dialog, int id) 
	{
		String text = input.getText().toString();
		// Empty input is ignored and the stored value stays unchanged.
		if (text != null && text.length() != 0)
		{
			this.item.setStringValue(text);
			activity.adapter = new SettingsAdapter(activity, activity, activity.settings.getItems());
			activity.settingsList.setAdapter(activity.adapter);
		}
	}
}
