/*
 * OK button of the name edit dialog: it sends the dialog id, the typed text and the dialog view's
 * tag to applyEdit, then hides the keyboard, as NameEditorActionListener does for the Done key.
 */
package eu.evlavan.homer;

import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

final class NamePositiveListener implements android.content.DialogInterface.OnClickListener {
    final ServerConfigurationActivity activity;

    private final View dialogView;
    private final int dialogId;

    NamePositiveListener(ServerConfigurationActivity activity, View inputView, int position) {
        this.activity = activity;
        dialogView = inputView;
        dialogId = position;
    }

    public final void onClick(android.content.DialogInterface dialog, int which) {
        String answer = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
        // The view's tag must be an Integer or null, or the cast throws before applyEdit runs.
        activity.applyEdit(dialogId, answer, (Integer) dialogView.getTag());
        activity.hideKeyboard(dialogView);
    }
}
