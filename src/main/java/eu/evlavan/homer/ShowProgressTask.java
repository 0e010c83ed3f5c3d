/*
 * Shows a non-cancelable progress dialog on the UI thread and stores it in the runner, where
 * dismissDialogs later closes it.
 */
package eu.evlavan.homer;

import android.app.ProgressDialog;

import com.miravel.wihome.R;

final class ShowProgressTask implements Runnable
{
	final DiagnosticsRunner owner;

	ShowProgressTask(final DiagnosticsRunner owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		owner.progressDialog = new ProgressDialog(owner.activity);
		owner.progressDialog.setMessage(owner.activity.getString(R.string.diagnosticsChecking));
		owner.progressDialog.setCancelable(false);
		owner.progressDialog.show();
	}
}
