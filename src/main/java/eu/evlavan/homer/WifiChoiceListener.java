/*
 * Picks a Wi-Fi network from the chooser list and records its name as pending value 3 on the LAN
 * settings activity.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

/**
 * which indexes networkNames, so the array must match the dialog's item list in the same order.
 */
final class WifiChoiceListener implements DialogInterface.OnClickListener
{
	WifiChoiceListener(ServerLanSettingActivity activity, String[] networkNames)
	{
		this.activity = activity;
		this.networkNames = networkNames;
	}
	
	final ServerLanSettingActivity activity;
	/**
	 * The array reference is kept as given, so a click reads the array as it is at that moment.
	 */
	private final String[] networkNames;
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		// item 3 is the associated Wi-Fi network
		activity.setPendingValue(3, networkNames[which]);
	}
}
