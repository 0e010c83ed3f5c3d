/*
 * Cancel-style button for a typed-answer dialog on the cloud account creation screen. It stores no
 * answer and only hides the keyboard that was opened for the answer field.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;

/**
 * Dialog button that only hides the keyboard opened for the given view.
 */
final class TypedAnswerCancelListener implements DialogInterface.OnClickListener {
    final ServerCloudCreateActivity activity;
    private final View view;

    TypedAnswerCancelListener(ServerCloudCreateActivity activity, View view) {
        super();
        this.activity = activity;
        this.view = view;
        return;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Nothing is saved and the dialog is not dismissed here. Only the keyboard is hidden.
        this.activity.hideKeyboard(this.view);
        return;
    }
}
