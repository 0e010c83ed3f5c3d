/*
 * Asks the proxy client to reset the cloud password for the activity's email, then reports the
 * result and dismisses the progress dialog. The reset call and the UI calls run on whatever thread
 * runs this, one after the other.
 */
package eu.evlavan.homer;

import com.miravel.wihome.R;

final class PasswordResetRunnable implements Runnable {
	
	PasswordResetRunnable(ServerCloudSettingActivity xiActivity) {
		activity = xiActivity;
	}

	@Override
    public final void run() {
	    int res = activity.proxyClient.resetPassword(activity.email);
	    // 0 shows the check-your-email message and 23 shows account-not-found. Any other code is
	    // shown with its number.
	    switch (res) {
        case 0:
        	activity.showMessage(R.string.passwordChange, R.string.resetPasswordCheckEmail);
        	break;
        case 23:
        	activity.showMessage(R.string.error, R.string.accountNotFound);
        	break;
        default:
        	// The code fills the format string, so code 5 is shown as that message with 5 in it.
        	String text = activity.getString(R.string.unknownServerErrorWithError, res);
        	String title = activity.getString(R.string.error);
        	activity.showErrorMessage(title, text);
        	break;
	    }
	    // The progress dialog is dismissed after every outcome.
	    activity.dismissProgress();
    }

    final ServerCloudSettingActivity activity;
}
