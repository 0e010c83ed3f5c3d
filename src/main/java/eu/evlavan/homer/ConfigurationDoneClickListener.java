/*
 * Dialog button handler that finishes the activity held by its parent runnable with RESULT_OK, so
 * the starting activity receives a success result.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.content.DialogInterface;

final class ConfigurationDoneClickListener implements android.content.DialogInterface.OnClickListener {
	
	ConfigurationDoneClickListener(SettingIntAlertRunnable xiParent) {
		parent = xiParent;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    parent.activity.setResult(Activity.RESULT_OK);
	    parent.activity.finish();
	}
	
	final SettingIntAlertRunnable parent;
}
