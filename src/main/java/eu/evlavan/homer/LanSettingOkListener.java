/*
 * OK button of the LAN setting dialog: it passes the typed text to setPendingValue under key 3, as
 * the Done-key path does, and then hides the keyboard.
 */
package eu.evlavan.homer;

import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

final class LanSettingOkListener implements android.content.DialogInterface.OnClickListener {
    final ServerLanSettingActivity activity;

    
    private final View view;

    LanSettingOkListener(ServerLanSettingActivity activity, View view)
    {
        this.activity = activity;
        this.view = view;
    }

    
    public final void onClick(android.content.DialogInterface dialog, int which)
    {
        String text = ((EditText)view.findViewById(R.id.dialoganswer)).getText().toString();
        // The key is fixed rather than passed in, so this listener serves only one field.
        activity.setPendingValue(3, text);
        activity.hideKeyboard(view);
    }
}
