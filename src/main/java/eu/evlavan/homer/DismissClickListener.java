/*
 * Close-button handler for the diagnostics result dialog; it only dismisses the dialog it is
 * attached to.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
	final DiagnosticsRunner owner;

	DismissClickListener(final DiagnosticsRunner owner)
	{
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
