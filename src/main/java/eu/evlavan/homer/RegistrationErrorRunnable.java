/*
 * Reports a failed server registration on the settings screen: it closes and clears the progress
 * dialog, then maps the error code to a message.
 */
package eu.evlavan.homer;

import com.miravel.wihome.R;

final class RegistrationErrorRunnable implements Runnable {
	
	RegistrationErrorRunnable(ServerCloudSettingActivity xiActivity, int xiCode) {
		activity = xiActivity;
		code = xiCode;
	}

	@Override
	public final void run() {
	    activity.progress.dismiss();
	    activity.progress = null;
	    String message;
	    // Two codes get dedicated message resources under the error title. Any other code, for
	    // example 7, is formatted into the configuration-failed text and shown under the cloud
	    // configuration title.
	    switch (code) {
        case 33: // account rejected by the server
        	activity.showMessage(R.string.error, R.string.serverRegistrationFailedBadAccount);
        	break;
        case 1001: // no internet connection
        	activity.showMessage(R.string.error, R.string.serverNoInternetConnection);
        	break;	
        default:
        	message = activity.getString(R.string.configurationFailedWithError, code);        
        	String title = activity.getString(R.string.configurationRemoteCloudName);
        	activity.showErrorMessage(title, message);
        	break;
        }
    }

	final ServerCloudSettingActivity activity;
    private final int code;
}
