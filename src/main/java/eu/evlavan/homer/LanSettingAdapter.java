/*
 * Builds the rows of the LAN settings screen from the activity's lanAddress, password,
 * associatedWiFi and autoConnect fields. Every row inflates the same layout and makes one child
 * view visible for its position. That view, row, button or caption, is tagged with the position,
 * so the activity's single click listener can tell rows apart. getCount is fixed and getView reads
 * the activity fields at call time, so changed values appear only after the list asks for views
 * again.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravel.wihome.R;

/**
 * Fixed list of server setting rows. The activity is the click listener for every clickable row
 * and tells them apart by the position tag set below.
 */
final class LanSettingAdapter extends ArrayAdapter<Object>
{
	public LanSettingAdapter(ServerLanSettingActivity activity, Context context)
	{
		// The layout id passed to super is not used for rows, because getView inflates its own
		// view.
		super(context, R.layout.server_configuration_item);
		this.activity = activity;
	}

	final ServerLanSettingActivity activity;
	
	@Override
	public final int getCount()
	{
		// Positions 0 to 5: caption, address, password, Wi-Fi, auto-connect and the save button.
		return 6;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call; convertView is not reused.
		View v = vi.inflate(R.layout.server_configuration_item, null);
		// iv stays null for any position without a case, so that row has nothing made visible or
		// tagged.
		View iv = null;

		switch (position)
		{
		case 0: 
			// Position 0 is a caption and gets no click listener.
			iv = v.findViewById(R.id.configurationItemLabel);
			TextView caption = (TextView) v.findViewById(R.id.labelText);
			caption.setText(R.string.configurationLocalAccessLabel);
			break;
		case 1:
			// Each case picks which of the layout's row, button or caption views this position
			// uses.
			iv = v.findViewById(R.id.configurationItemRow);
			iv.setOnClickListener(activity);
			TextView itemName = (TextView) v.findViewById(R.id.itemName);
			itemName.setText(R.string.connectionLanAddress);
			TextView itemValue = (TextView) v.findViewById(R.id.itemValue);
			// The current lanAddress is read at call time.
			itemValue.setText(activity.lanAddress);
			break;

		case 2:
			iv = v.findViewById(R.id.configurationItemRow);
			iv.setOnClickListener(activity);
			TextView passwordItemName = (TextView) v.findViewById(R.id.itemName);
			passwordItemName.setText(R.string.password);
			TextView passwordItemValue = (TextView) v.findViewById(R.id.itemValue);
			// activity.password must not be null. A non-empty password is never shown; a fixed
			// mask replaces it, so its length is not revealed.
			if (activity.password.equals(""))
				passwordItemValue.setText(R.string.noneValue);
			else
				passwordItemValue.setText("*****");
			break;
			
		case 3:
			iv = v.findViewById(R.id.configurationItemRow);
			iv.setOnClickListener(activity);
			TextView wifiItemName = (TextView) v.findViewById(R.id.itemName);
			wifiItemName.setText(R.string.connectionWiFi);
			TextView wifiItemValue = (TextView) v.findViewById(R.id.itemValue);
			wifiItemValue.setText(activity.associatedWiFi);			
			break;
		case 4:
			iv = v.findViewById(R.id.configurationItemRow);
			iv.setOnClickListener(activity);
			TextView autoConnectItemName = (TextView) v.findViewById(R.id.itemName);
			autoConnectItemName.setText(R.string.connectionAssociate);
			TextView autoConnectItemValue = (TextView) v.findViewById(R.id.itemValue);
			// The boolean is shown as the localized Yes or No string.
			autoConnectItemValue.setText(activity.autoConnect ? activity.getString(R.string.buttonYes) : activity.getString(R.string.buttonNo));
			break;
		case 999:
			iv = v.findViewById(R.id.configurationItemRow);
			iv.setOnClickListener(activity);
			TextView connectionItemName = (TextView) v.findViewById(R.id.itemName);
			connectionItemName.setText(R.string.connectionName);
			TextView connectionItemValue = (TextView) v.findViewById(R.id.itemValue);
			connectionItemValue.setText(activity.connectionName);
			break;			
		case 5:
			// The save entry uses configurationItemButton instead of the row view, and its tag
			// still reads 5.
			iv = v.findViewById(R.id.configurationItemButton);
			iv.setOnClickListener(activity);
			TextView saveButtonText = (TextView) v.findViewById(R.id.buttonText);
			saveButtonText.setText(R.string.save);
			ImageView saveButtonIcon = (ImageView) v.findViewById(R.id.buttonIcon);
			saveButtonIcon.setBackgroundResource(R.drawable.icon_save);
			break;
		};
		
		// Only the view picked for this position is made visible and tagged with the position.
		if (iv != null)
		{
			iv.setVisibility(View.VISIBLE);	
			// position is boxed to Integer, so getTag on the password row returns Integer 2.
			iv.setTag(position);
		}
		
		return v;     
	}

};
