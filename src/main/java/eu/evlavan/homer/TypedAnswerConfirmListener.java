/*
 * Confirm handler like AnswerConfirmListener but parameterised: stores the typed answer in the
 * activity under the field type given at construction, then hides the keyboard.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

final class TypedAnswerConfirmListener implements DialogInterface.OnClickListener {
    final ServerCloudCreateActivity activity;
    /**
     * Field selector passed straight to setFieldValue; the fixed-field listeners use 2.
     */
    private final int type;
    private final View view;

    TypedAnswerConfirmListener(ServerCloudCreateActivity activity, View view, int type) {
        super();
        this.activity = activity;
        this.view = view;
        this.type = type;
        return;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String answer = ((EditText) this.view.findViewById(R.id.dialoganswer)).getText().toString();
        this.activity.setFieldValue(this.type, answer);
        this.activity.hideKeyboard(this.view);
        return;
    }
}
