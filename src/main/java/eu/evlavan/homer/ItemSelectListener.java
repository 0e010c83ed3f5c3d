/*
 * Turns a click in a list dialog into a setConnectionField call for field type 6, passing both the
 * chosen item's text and its position.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

final class ItemSelectListener implements DialogInterface.OnClickListener {
	final ConnectionEditActivity activity;
	private final String[] items;

	ItemSelectListener(ConnectionEditActivity activity, String[] items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.setConnectionField(6, this.items[which], which);
	}
}
