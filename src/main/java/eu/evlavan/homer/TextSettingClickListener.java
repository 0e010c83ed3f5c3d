/*
 * Opens the name dialog for a text setting, passing its current string value and the item so the
 * dialog can store the edit.
 */
package eu.evlavan.homer;

import android.view.View;

final class TextSettingClickListener implements View.OnClickListener
{ 	
	
	TextSettingClickListener(SettingsAdapter adapter, SettingItem item)
	{
		this.adapter = adapter;
		this.item = item;
	}

	final SettingsAdapter adapter;
	private final SettingItem item;
	
	@Override
	public final void onClick(View view) 
	{
		UserSettingsActivity.showNameDialog(adapter.activity, item.getStringValue(), item);
	}
}
