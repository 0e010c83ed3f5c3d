/*
 * Confirm-button handler for an answer dialog: copies the typed answer into the activity as field
 * 2, then hides the keyboard.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

final class AnswerConfirmListener implements DialogInterface.OnClickListener {
    final ServerCloudCreateActivity activity;
    private final View view;

    AnswerConfirmListener(ServerCloudCreateActivity activity, View view) {
        super();
        this.activity = activity;
        this.view = view;
        return;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The EditText is looked up inside the view given at construction, so that view must
        // contain the answer field.
        String answer = ((EditText) this.view.findViewById(R.id.dialoganswer)).getText().toString();
        this.activity.setFieldValue(2, answer);
        this.activity.hideKeyboard(this.view);
        return;
    }
}
