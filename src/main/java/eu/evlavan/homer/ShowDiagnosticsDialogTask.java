/*
 * Builds and shows the diagnostics result dialog on the UI thread, colouring each check green,
 * yellow or red from the runner's flags. The proxy and server rows appear only for cloud-mode
 * connections that have a proxy profile.
 */
package eu.evlavan.homer;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravel.wihome.R;

import eu.evlavan.homer.types.ConnectionMode;

final class ShowDiagnosticsDialogTask implements Runnable
{
	final DiagnosticsRunner owner;

	ShowDiagnosticsDialogTask(final DiagnosticsRunner owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
		View dialogView = owner.activity.getLayoutInflater().inflate(R.layout.diagnostic_dialog, null);

		ImageView iconView = (ImageView) dialogView.findViewById(R.id.diagnosticNetworkIcon);
		if (owner.internetReachable)
			iconView.setBackgroundColor(Color.GREEN);
		else
			iconView.setBackgroundColor(Color.RED);

		if (owner.connection.proxy != null && owner.connection.remoteAccessMode == ConnectionMode.CLOUD)
		{
			dialogView.findViewById(R.id.diagnosticProxyRow).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.diagnosticServerRow).setVisibility(View.VISIBLE);

			iconView = (ImageView) dialogView.findViewById(R.id.diagnosticProxyIcon);
			// Yellow when the cloud host answered but no proxy endpoint did; red when the cloud
			// host is unreachable, whatever the proxy result.
			if (owner.cloudReachable && owner.proxyReachable)
				iconView.setBackgroundColor(Color.GREEN);
			else if (owner.cloudReachable && !owner.proxyReachable)
				iconView.setBackgroundColor(Color.YELLOW);
			else
				iconView.setBackgroundColor(Color.RED);

			iconView = (ImageView) dialogView.findViewById(R.id.diagnosticServerIcon);
			if (owner.serverConnected)
				iconView.setBackgroundColor(Color.GREEN);
			else if (!owner.cloudReachable && owner.proxyReachable)
				iconView.setBackgroundColor(Color.YELLOW);
			else
				iconView.setBackgroundColor(Color.RED);

			TextView serverLabel = (TextView) dialogView.findViewById(R.id.diagnosticServerLabel);
			serverLabel.setText(owner.connection.label);
		}

		builder.setView(dialogView).setTitle(R.string.diagnosticsLabel).setPositiveButton(R.string.close, new DismissClickListener(owner));

		// Closes the progress dialog and clears running before showing, so a new pass can start
		// once the results are visible.
		owner.dismissDialogs();
		owner.running = false;
		owner.dialog = builder.show();
	}
}
