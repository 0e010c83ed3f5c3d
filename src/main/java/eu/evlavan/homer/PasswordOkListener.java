/*
 * When OK is pressed in the password dialog, reads the text of the passwordText field from the
 * dialog's view and passes it to PasswordListener.onPasswordEntered.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

import eu.evlavan.homer.core.PasswordListener;

final class PasswordOkListener implements DialogInterface.OnClickListener {
    private final View dialogView;
    private final PasswordListener callback;

    PasswordOkListener(View dialogView, PasswordListener callback) {
        this.dialogView = dialogView;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String password;
        EditText passText = (EditText) dialogView.findViewById(R.id.passwordText);

        password = passText.getText().toString();
        // An empty entry is replaced by a fixed default string, so the callback never receives an
        // empty password.
        if ((password == null) ||
                (password.length() == 0)) {
            password = "<default-password>";
        }

        callback.onPasswordEntered(password);
    }
}
