/*
 * Stores credentials received from the camera library on the preview activity, marks them dirty,
 * and starts the camera again for address types 1 and 3.
 */
package eu.evlavan.homer;

import com.miravel.camera.CredentialsCallback;

import org.json.JSONException;

final class CredentialsListener implements CredentialsCallback {
    final CameraPreviewActivity activity;

    CredentialsListener(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCredentials(String user, String pass) {
        activity.credentialsDirty = true;
        activity.username = user;
        activity.password = pass;

        // Type 1 passes false and type 3 passes true, as in CameraRestartRunnable. Other types
        // only store the credentials. A JSONException is dropped.
        if (activity.addressType == 1) {
            try {
                activity.startCamera(false);
            } catch (JSONException e) {
            }
        } else if (activity.addressType == 3) {
            try {
                activity.startCamera(true);
            } catch (JSONException e) {
            }
        }
    }
}
