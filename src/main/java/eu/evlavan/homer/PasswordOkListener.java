package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

import eu.evlavan.homer.core.MessageListener;

final class PasswordOkListener implements DialogInterface.OnClickListener {
    private final View dialogView;
    private final MessageListener callback;

    PasswordOkListener(View dialogView, MessageListener callback) {
        this.dialogView = dialogView;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String password;
        EditText passText = (EditText) dialogView.findViewById(R.id.passwordText);

        password = passText.getText().toString();
        if ((password == null) ||
                (password.length() == 0)) {
            password = "<default-password>";
        }

        callback.onPasswordEntered(password);
    }
}
