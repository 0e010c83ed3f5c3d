/*
 * OK button of the WAN address dialog: it stores the typed text as the connection's WAN address,
 * saves the connection through the store and then enables WAN mode on the activity.
 */
package eu.evlavan.homer;

import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

final class AddressPositiveListener implements android.content.DialogInterface.OnClickListener {
    final ServerConfigurationActivity activity;

    private final View view;

    AddressPositiveListener(ServerConfigurationActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public final void onClick(android.content.DialogInterface dialog, int which) {
        String address = ((EditText) view.findViewById(R.id.dialoganswer)).getText().toString();
        // The text is not checked, so an empty answer is stored too. The field is set and saved
        // before enableWanMode is called.
        activity.connection.wanAddress = address;
        activity.store.update(activity.connection);
        activity.hideKeyboard(view);
        activity.enableWanMode();
    }
}
