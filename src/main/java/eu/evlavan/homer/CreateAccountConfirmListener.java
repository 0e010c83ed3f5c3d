/*
 * Confirm handler that shows the activity's progress indicator and starts account creation on a
 * new thread, so createAccount runs off the UI thread.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

final class CreateAccountConfirmListener implements DialogInterface.OnClickListener {
    final ServerCloudCreateActivity activity;

    CreateAccountConfirmListener(ServerCloudCreateActivity activity) {
        super();
        this.activity = activity;
        return;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showProgress();
        new Thread(new CreateAccountRunnable(this)).start();
        return;
    }
}
