/*
 * Builds the eight fixed rows of the cloud settings list. Each getView call inflates a fresh
 * server_configuration_item layout, shows one of its row variants (heading, name/value row or
 * button) and fills it from the activity's registration state, email and password. Editable rows
 * and buttons get the activity as click listener and carry their position as tag, so the
 * activity's handler can tell the rows apart by that tag.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravel.wihome.R;

final class CloudSettingsAdapter extends ArrayAdapter {

    /**
     * Supplies every displayed value and serves as the click listener for the interactive rows.
     */
    final ServerCloudSettingActivity activity;

    public CloudSettingsAdapter(final ServerCloudSettingActivity activity, final Context context) {
        super(context, R.layout.server_configuration_item);
        this.activity = activity;
    }

    @Override public final int getCount() {
        // Fixed at eight to match cases 0 to 7 in getView; any change to the count must be matched
        // in that switch.
        return 8;
    }

    @Override public final View getView(final int position, final View convertView, final ViewGroup parent) {

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused, so every call inflates a new layout and nothing from an
        // earlier row carries over.
        final View view = inflater.inflate(R.layout.server_configuration_item, null);

        // Stays null for a position outside 0 to 7, in which case no row is made visible or
        // tagged.
        View row = null;

        switch (position) {
            case 0:
                row = view.findViewById(R.id.configurationItemLabel);
                ((TextView) view.findViewById(R.id.labelText)).setText(R.string.configurationRemoteAccessLabel);
                break;

            case 1:
                // No click listener is set on this row, so the status row is display only.
                row = view.findViewById(R.id.configurationItemRow);
                final TextView registeredLabel = (TextView) view.findViewById(R.id.itemName);
                // Until hasRegistrationState is set, the row shows the checking text whatever
                // registered holds. After that, registered picks one of the two result texts.
                if (activity.hasRegistrationState) {
                    if (activity.registered) {
                        registeredLabel.setText(R.string.serverRegisteredInfo);
                    }
                    else {
                        registeredLabel.setText(R.string.serverNotRegisteredYetInfo);
                    }
                }
                else {
                    registeredLabel.setText(R.string.checkingServerIsRegisteredInfo);
                }
                ((TextView) view.findViewById(R.id.itemValue)).setVisibility(View.GONE);
                break;

            case 2:
                row = view.findViewById(R.id.configurationItemLabel);
                ((TextView) view.findViewById(R.id.labelText)).setText(R.string.configurationRemoteCloudName);
                break;

            case 3:
                row = view.findViewById(R.id.configurationItemRow);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.itemName)).setText(R.string.email);
                final TextView email = (TextView) view.findViewById(R.id.itemValue);
                // email must not be null, since equals is called on it. An empty string shows the
                // none text.
                if (activity.email.equals("")) {
                    email.setText(R.string.noneValue);
                }
                else {
                    email.setText(activity.email);
                }
                break;

            case 4:
                row = view.findViewById(R.id.configurationItemRow);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.itemName)).setText(R.string.password);
                final TextView password = (TextView) view.findViewById(R.id.itemValue);
                if (activity.password.equals("")) {
                    password.setText(R.string.noneValue);
                }
                else {
                    // Any non-empty password shows as five asterisks, so neither its content nor
                    // its length is displayed.
                    password.setText("*****");
                }
                break;

            case 5:
                row = view.findViewById(R.id.configurationItemButton);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.buttonText)).setText(activity.registered ? R.string.login : R.string.register);
                ((ImageView) view.findViewById(R.id.buttonIcon)).setBackgroundResource(R.drawable.icon_edit);
                break;

            case 6:
                row = view.findViewById(R.id.configurationItemButton);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.buttonText)).setText(R.string.createAccount);
                ((ImageView) view.findViewById(R.id.buttonIcon)).setBackgroundResource(R.drawable.icon_add);
                break;

            case 7:
                row = view.findViewById(R.id.configurationItemButton);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.buttonText)).setText(R.string.resetPassword);
                ((ImageView) view.findViewById(R.id.buttonIcon)).setBackgroundResource(R.drawable.icon_edit);
                break;
        }

        if (row != null) {
            // The position is stored as a boxed Integer so the activity's click handler can read
            // back which row was tapped.
            row.setTag(Integer.valueOf(position));
            row.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
