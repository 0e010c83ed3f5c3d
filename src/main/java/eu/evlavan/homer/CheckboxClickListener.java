/*
 * Toggles the clicked checkbox row and passes its new checked state to the SettingItem, whose
 * setter writes all settings to storage.
 */
package eu.evlavan.homer;

import android.view.View;
import android.widget.CheckedTextView;

final class CheckboxClickListener implements View.OnClickListener
{
	CheckboxClickListener(SettingsAdapter adapter, SettingItem item)
	{ 
		this.adapter = adapter;
		this.item = item;
	}

	final SettingsAdapter adapter;
	private final SettingItem item;
	
	@Override
	public final void onClick(View v) 
	{
		CheckedTextView ct = (CheckedTextView) v;
		ct.setChecked(!ct.isChecked());
		item.setBoolValue(ct.isChecked());
	}
}
