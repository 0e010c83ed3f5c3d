/*
 * On any broadcast it receives, starts PanelsActivity when the autostart setting is on.
 * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
 */
package eu.evlavan.homer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SettingsProvider settings = SettingsProvider.getInstance(context);
		if (settings.getBoolean("autostart")) {
			Intent homerIntent = new Intent(context, PanelsActivity.class);
			homerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(homerIntent);
		}
	}

}
