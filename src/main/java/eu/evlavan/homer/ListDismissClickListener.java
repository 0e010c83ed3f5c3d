/*
 * Dialog button handler that hides the soft keyboard opened for the given input view on the list
 * screen and changes no stored value.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;

final class ListDismissClickListener implements android.content.DialogInterface.OnClickListener {

    ListDismissClickListener(ServerCloudListActivity xiActivity, View xiView) {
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
