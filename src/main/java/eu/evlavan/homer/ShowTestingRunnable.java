/*
 * Creates a progress dialog with the checking text, shows it and stores it in activity.progress.
 * TestConnectionRunnable later dismisses that dialog and clears the field.
 */
package eu.evlavan.homer;

import android.app.ProgressDialog;

import com.miravel.wihome.R;

final class ShowTestingRunnable implements Runnable {
    final ServerConfigurationActivity activity;

    ShowTestingRunnable(ServerConfigurationActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.progress = new ProgressDialog(activity);
        // Not cancelable, so the user cannot close it while the check runs. Only the test's own
        // dismiss removes it.
        activity.progress.setCancelable(false);
        activity.progress.setMessage(activity.getString(R.string.checkingServerConfig));
        activity.progress.show();
    }
}
