/*
 * Handles the keyboard Done action in the name edit dialog of the configuration screen. It sends
 * the dialog id, the typed text and the dialog view's Integer tag to applyEdit, then hides the
 * keyboard and dismisses the dialog.
 */
package eu.evlavan.homer;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.miravel.wihome.R;

final class NameEditorActionListener implements android.widget.TextView.OnEditorActionListener {
    final ServerConfigurationActivity activity;

    private final View dialogView;
    private final int dialogId;

    NameEditorActionListener(ServerConfigurationActivity activity, View inputView, int position) {
        this.activity = activity;
        dialogView = inputView;
        dialogId = position;
    }

    public final boolean onEditorAction(android.widget.TextView textView, int actionId, android.view.KeyEvent event) {
        // Other actions return false, so default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String answer = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
            // The dialog view's tag must be an Integer or null before this runs, or the cast
            // throws before applyEdit is reached.
            activity.applyEdit(dialogId, answer, (Integer) dialogView.getTag());
            activity.hideKeyboard(dialogView);
            // Closed here because an editor action does not dismiss the dialog itself. The null
            // check skips this when no dialog is held.
            if (activity.dialog != null)
                activity.dialog.dismiss();
            return true;
        } else {
            return false;
        }
    }
}
