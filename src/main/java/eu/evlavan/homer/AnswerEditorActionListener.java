/*
 * Keyboard Done handler for the same answer field. It stores the text as field 2, hides the
 * keyboard and closes the activity's current dialog, so pressing Done acts like confirming.
 */
package eu.evlavan.homer;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.miravel.wihome.R;

final class AnswerEditorActionListener implements TextView.OnEditorActionListener {
    final ServerCloudCreateActivity activity;
    private final View view;

    AnswerEditorActionListener(ServerCloudCreateActivity activity, View view) {
        super();
        this.activity = activity;
        this.view = view;
        return;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only Done is consumed; any other action returns false so the default handling still
        // runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String answer = ((EditText) this.view.findViewById(R.id.dialoganswer)).getText().toString();
            this.activity.setFieldValue(2, answer);
            this.activity.hideKeyboard(this.view);
            // The dismiss is skipped when the activity holds no dialog.
            if (this.activity.dialog != null) {
                this.activity.dialog.dismiss();
            }
            handled = true;
        }
        return handled;
    }
}
