/*
 * Cancel button handler for a list-screen dialog that only hides the soft keyboard for the given
 * view; the dialog itself closes through the standard button behaviour.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;

final class ListCancelClickListener implements android.content.DialogInterface.OnClickListener {

    ListCancelClickListener(ServerCloudListActivity xiActivity, View xiView) {
		activity = xiActivity;
		view = xiView;
	}
    
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    activity.hideKeyboard(view);
    }

	final ServerCloudListActivity activity;
    private final View view;
}
