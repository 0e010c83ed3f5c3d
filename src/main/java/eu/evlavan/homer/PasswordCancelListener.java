/*
 * Passes a Cancel press in the password dialog to PasswordListener.onPasswordCancelled; nothing is
 * read from the dialog.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

import eu.evlavan.homer.core.PasswordListener;

final class PasswordCancelListener implements DialogInterface.OnClickListener {
    private final PasswordListener callback;

    PasswordCancelListener(PasswordListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onPasswordCancelled();
    }
}
