package eu.evlavan.homer;

import com.miravel.camera.CredentialsCallback;

import org.json.JSONException;

final class CameraStatusListener implements CredentialsCallback {
    final CameraPreviewActivity activity;

    CameraStatusListener(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCredentials(String user, String pass) {
        activity.credentialsDirty = true;
        activity.username = user;
        activity.password = pass;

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
