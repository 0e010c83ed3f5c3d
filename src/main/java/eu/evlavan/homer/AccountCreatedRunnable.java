/*
 * Reports the result of creating a cloud account: it closes and clears any progress dialog, then
 * shows either a confirmation or an error.
 */
package eu.evlavan.homer;

import com.miravel.wihome.R;

final class AccountCreatedRunnable implements Runnable {
	
	AccountCreatedRunnable(ServerCloudSettingActivity xiActivity, int xiErrorCode) {
		activity = xiActivity;
		code = xiErrorCode;
	}

	@Override
    public final void run() {
	    if(activity.progress != null) {
	    	activity.progress.dismiss();
	    	activity.progress = null;
		}
	    // Zero means success; any other value, such as 42, is formatted into the unknown-error
	    // text and shown under the generic error title.
	    if (code == 0) {
	    	activity.showMessage(R.string.configurationRemoteCloudName, R.string.cloudAccountCreated);
	    }
	    else {
	    	String text = activity.getString(R.string.unknownServerErrorWithError, code);
	    	String title = activity.getString(R.string.error);
	    	activity.showErrorMessage(title, text);	    	
	    }
    }
	
	final ServerCloudSettingActivity activity;
    private final int code;
}
