/*
 * Handles the keyboard Done action in a LAN password input dialog. It passes the typed text and
 * the dialog's id to setPendingValue, hides the keyboard and dismisses passwordDialog, doing with
 * the Done key what LanPasswordOkListener does with the OK button.
 */
package eu.evlavan.homer;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.miravel.wihome.R;

final class LanPasswordEditorListener implements android.widget.TextView.OnEditorActionListener {
    final ServerLanPasswordChangeActivity activity;

    private final View dialogView;
    /**
     * Id given by whoever created this listener, passed to setPendingValue unchanged.
     */
    private final int dialogId;

    LanPasswordEditorListener(ServerLanPasswordChangeActivity activity, View inputView, int tag) {
        this.activity = activity;
        dialogView = inputView;
        dialogId = tag;
    }

    /**
     * The typed value is stored under dialogId, which selects the field.
     */
    public final boolean onEditorAction(android.widget.TextView textView, int actionId, android.view.KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String answer = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
            activity.setPendingValue(dialogId, answer);
            activity.hideKeyboard(dialogView);
            // Dismissed here because an editor action does not close the dialog the way a button
            // press does. The null check skips this when no dialog is held.
            if (activity.passwordDialog != null)
                activity.passwordDialog.dismiss();
            return true;
        } else {
            return false;
        }
    }
}
