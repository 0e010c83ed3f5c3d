/*
 * Opens the interval dialog for a millisecond setting, passing its value in whole seconds; integer
 * division turns 2500 into 2.
 */
package eu.evlavan.homer;

import android.view.View;

final class RefreshTimeClickListener implements View.OnClickListener
{ 	
	
	RefreshTimeClickListener(SettingsAdapter adapter, SettingItem item)
	{
		this.adapter = adapter;
		this.item = item;
	}

	final SettingsAdapter adapter;
	private final SettingItem item;
	
	@Override
	public final void onClick(View view) 
	{
		UserSettingsActivity.showIntervalDialog(adapter.activity, item.getLongValue() / 1000, item);
	}
}
