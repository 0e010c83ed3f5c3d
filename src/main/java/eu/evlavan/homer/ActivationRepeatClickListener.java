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
		// The progress dialog is shown before the resend, which runs on its own thread and
		// dismisses activity.progress when done.
		parent.activity.progress = new ProgressDialog(parent.activity);
		parent.activity.progress.setMessage(parent.activity.getString(R.string.activationRepeatingProgress));
		parent.activity.progress.setCancelable(false);
		parent.activity.progress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				parent.activity.proxyClient.resendActivation(parent.activity.email);
				parent.activity.dismissProgress();
			}
		}).start();
	}

	final AccountNotActivatedRunnable parent;
}
