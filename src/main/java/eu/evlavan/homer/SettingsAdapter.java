/*
 * Binds SettingItem objects to rows of the settings list and picks a layout by each item's type.
 * Booleans get a checkbox row. Long and string items get a name-and-value row. Each row is wired
 * to a listener that edits the item's value. A new row is inflated on every getView call, and each
 * listener keeps the item for that position.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.miravel.wihome.R;

import java.util.ArrayList;

final class SettingsAdapter extends ArrayAdapter
{
	public SettingsAdapter(UserSettingsActivity activity, Activity context, ArrayList list)
	{
		// Resource id 0 is passed because getView inflates its own layouts instead of a default
		// one.
		super(context, 0, list);
		this.activity = activity;
		items = list;
	}
	
	final UserSettingsActivity activity;
	private final ArrayList items;
	
	@Override
	public final int getCount()
	{
		return items.size();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		SettingItem item = (SettingItem) items.get(position);
		View v = null;
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Any type other than BOOL or LONG goes to the default branch and gets the text editing
		// click listener.
		switch (item.getType())
		{
			case SettingsProvider.BOOL_TYPE:  v = vi.inflate(R.layout.settings_itembool, null); v.setTag(item.getLabel()); break;
			case SettingsProvider.LONG_TYPE: 
				v = vi.inflate(R.layout.settings_item, null);
				v.setOnClickListener(new RefreshTimeClickListener(this, item));
				v.setTag(item.getLabel());
				break;
			default: 
				v = vi.inflate(R.layout.settings_item, null);
				v.setOnClickListener(new TextSettingClickListener(this, item));
				v.setTag(item.getLabel());
				break;
		}
		
		// The click listener sits on the CheckedTextView itself, so a tap on the label toggles the
		// value and saves it.
		if (item.getType() == SettingsProvider.BOOL_TYPE)
		{
			CheckedTextView ct = (CheckedTextView) v.findViewById(android.R.id.text1);
			ct.setText(item.getLabel());
			ct.setChecked(item.getBoolValue());
			ct.setOnClickListener(new CheckboxClickListener(this, item));
		}
		
		if (item.getType() == SettingsProvider.LONG_TYPE)
		{
			TextView itemName = (TextView) v.findViewById(R.id.itemName);
			itemName.setText(item.getLabel());
			TextView itemValue = (TextView) v.findViewById(R.id.itemValue);
			// The layout may not contain a value view, so the text is set only when one is found.
			if (itemValue != null)
				itemValue.setText(item.getLongValue() / 100 + " s");
		}
		
		if (item.getType() == SettingsProvider.STRING_TYPE)
		{
			TextView itemName = (TextView) v.findViewById(R.id.itemName);
			itemName.setText(item.getLabel());
			TextView itemValue = (TextView) v.findViewById(R.id.itemValue);
			if (itemValue != null)
				itemValue.setText(item.getStringValue());
		}
		return v;     
	}
};
