/*
 * Done-key handler paired with TypedAnswerConfirmListener. It stores the answer under the given
 * field type, hides the keyboard and dismisses the activity's current dialog, since pressing Done
 * does not press a dialog button.
 */
package eu.evlavan.homer;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.miravel.wihome.R;

final class TypedAnswerEditorListener implements TextView.OnEditorActionListener {
    final ServerCloudCreateActivity activity;
    private final View view;
    private final int type;

    TypedAnswerEditorListener(ServerCloudCreateActivity activity, View view, int type) {
        super();
        this.activity = activity;
        this.view = view;
        this.type = type;
        return;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only Done is consumed; other actions return false for default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String answer = ((EditText) this.view.findViewById(R.id.dialoganswer)).getText().toString();
            this.activity.setFieldValue(this.type, answer);
            this.activity.hideKeyboard(this.view);
            // The activity's dialog field is used and may be null.
            if (this.activity.dialog != null) {
                this.activity.dialog.dismiss();
            }
            handled = true;
        }
        return handled;
    }
}
