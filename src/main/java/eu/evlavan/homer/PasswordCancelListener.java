package eu.evlavan.homer;

import android.content.DialogInterface;

import eu.evlavan.homer.core.MessageListener;

final class PasswordCancelListener implements DialogInterface.OnClickListener {
    private final MessageListener callback;

    PasswordCancelListener(MessageListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onPasswordCancelled();
    }
}
