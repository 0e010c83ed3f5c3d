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
        activity.onCredentialsReceived();
        activity.cameraUser = user;
        activity.cameraPassword = pass;

        if (activity.loadMode == 1) {
            try {
                activity.loadURI(false);
            } catch (JSONException e) {
            }
        } else if (activity.loadMode == 3) {
            try {
                activity.loadURI(true);
            } catch (JSONException e) {
            }
        }
    }
}
