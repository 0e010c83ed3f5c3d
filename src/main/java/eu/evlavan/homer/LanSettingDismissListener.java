/*
 * Cancel button of the LAN setting input dialog: it hides the soft keyboard for the dialog's view
 * and sets no pending value, so nothing that was typed is kept.
 */
package eu.evlavan.homer;

import android.view.View;

final class LanSettingDismissListener implements android.content.DialogInterface.OnClickListener
{

    final ServerLanSettingActivity activity;
    
    
    private final View view;

    LanSettingDismissListener(ServerLanSettingActivity activity, View view)
    {
        this.activity = activity;
        this.view = view;
    }

    
    public final void onClick(android.content.DialogInterface dialog, int which)
    {
        activity.hideKeyboard(view);
    }
}
