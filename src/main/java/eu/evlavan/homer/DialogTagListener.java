/*
 * Records the position clicked in a dialog as an Integer tag on the given view, the same kind of
 * tag the submit listeners read back through getTag().
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;

final class DialogTagListener implements DialogInterface.OnClickListener {
	final ConnectionEditActivity activity;
	private final View view;

	DialogTagListener(ConnectionEditActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.view.setTag(Integer.valueOf(which));
	}
}
