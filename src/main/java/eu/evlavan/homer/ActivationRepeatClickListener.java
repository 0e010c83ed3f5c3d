package eu.evlavan.homer;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.miravel.wihome.R;

final class ActivationRepeatClickListener implements android.content.DialogInterface.OnClickListener {

    ActivationRepeatClickListener(AccountNotActivatedRunnable xiParent) {
		parent = xiParent;
	}

    @Override
	public final void onClick(DialogInterface dialog, int which) {
		// The progress dialog is shown before the resend and cannot be cancelled. It stays until
		// another handler dismisses activity.progress.
		parent.activity.progress = new ProgressDialog(parent.activity);
		parent.activity.progress.setMessage(parent.activity.getString(R.string.activationRepeatingProgress));
		parent.activity.progress.setCancelable(false);
		parent.activity.progress.show();
		parent.activity.proxyClient.resendActivation(parent.activity.email);
	}

	final AccountNotActivatedRunnable parent;
}
