/*
 * Handles the confirm button of the refresh interval dialog. It converts the seek bar position to
 * milliseconds, stores the value, and then rebuilds the settings list so the row shows the new
 * value.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.widget.SeekBar;

final class RefreshIntervalDialogListener implements DialogInterface.OnClickListener
{ 
	RefreshIntervalDialogListener(UserSettingsActivity activity, SettingItem item,
			SeekBar seekBar) 
	{
		this.activity = activity;
		this.item = item;
		this.seekBar = seekBar;
	}
	
	final UserSettingsActivity activity;
	private final SettingItem item;
	private final SeekBar seekBar;
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		// Progress starts at zero, so position 0 stores 1000 and position 4 stores 5000.
		item.setLongValue((this.seekBar.getProgress() + 1) * 1000);
		activity.adapter = new SettingsAdapter(activity, activity, activity.settings.getItems());
		activity.settingsList.setAdapter(activity.adapter);
	}
}
