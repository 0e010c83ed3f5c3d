/*
 * Dialog button handler that returns the list screen's current connection id to the caller as the
 * "connectionId" extra with RESULT_OK, then finishes the activity.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class SelectConnectionResultListener implements android.content.DialogInterface.OnClickListener {

	SelectConnectionResultListener(ServerCloudListActivity xiActivity) {
		activity = xiActivity;
	}
	
	@Override
    public final void onClick(DialogInterface dialog, int which) {
		final Intent i = new Intent();
		i.putExtra("connectionId", activity.connection.id);
		activity.setResult(Activity.RESULT_OK, i);
	    activity.finish();
    }

	final ServerCloudListActivity activity;
}
