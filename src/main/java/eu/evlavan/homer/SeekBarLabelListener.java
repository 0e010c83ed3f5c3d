/*
 * Keeps a text label in step with a seek bar while it moves; the callbacks for starting and
 * stopping a touch do nothing.
 */
package eu.evlavan.homer;

import android.widget.SeekBar;
import android.widget.TextView;

final class SeekBarLabelListener implements SeekBar.OnSeekBarChangeListener
{
	SeekBarLabelListener(UserSettingsActivity activity, TextView label)
	{
		this.activity = activity;
		this.label = label;
	}
	
	final UserSettingsActivity activity;
	private final TextView label;
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) 
	{}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// Progress starts at zero and each step is ten seconds, so progress 0 shows "10 s" and
		// progress 2 shows "30 s".
		this.label.setText((progress + 1) * 10 + " s");
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) 
	{}
	
}
