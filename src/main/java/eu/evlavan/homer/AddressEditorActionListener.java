/*
 * Handles the keyboard Done action in the WAN address dialog. It does the same work as the
 * dialog's OK button: it copies the typed text into connection.wanAddress, saves the connection
 * through the store, hides the keyboard and switches the activity to WAN mode.
 */
package eu.evlavan.homer;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.miravel.wihome.R;

final class AddressEditorActionListener implements android.widget.TextView.OnEditorActionListener {
    final ServerConfigurationActivity activity;

    private final View view;

    AddressEditorActionListener(ServerConfigurationActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public final boolean onEditorAction(android.widget.TextView textView, int actionId, android.view.KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String address = ((EditText) view.findViewById(R.id.dialoganswer)).getText().toString();
            activity.connection.wanAddress = address;
            activity.store.update(activity.connection);
            activity.hideKeyboard(view);
            activity.enableWanMode();
            // The dialog is closed by hand here because an editor action, unlike a dialog button,
            // does not dismiss it. The null check skips this when no dialog is held.
            if (activity.dialog != null)
                activity.dialog.dismiss();
            return true;
        } else {
            return false;
        }
    }
}
