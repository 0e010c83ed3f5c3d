/*
 * Adapter for the account-creation settings list, with six fixed rows: two labels, the email,
 * password and repeated-password entries, and a create-account button. Each row inflates the same
 * item layout and reveals only one of its sub-layouts, tagged with its position. The three entry
 * rows and the button route clicks to the activity, and the values shown come from the activity's
 * email, password and repeatedPassword fields.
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

final class ConfigurationItemAdapter extends ArrayAdapter {
    final ServerCloudCreateActivity activity;

    public ConfigurationItemAdapter(ServerCloudCreateActivity activity, Context context) {
        // getView inflates every row itself and getCount is fixed, so the adapter's own item
        // storage plays no part here.
        super(context, R.layout.server_configuration_item);
        this.activity = activity;
        return;
    }

    @Override
    public final int getCount() {
        // Fixed at six to match cases 0 to 5 in getView; any other position would give an item
        // with no sub-layout made visible.
        return 6;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        // The recycled view is ignored and a new row is inflated on every call, so each row
        // reflects the activity's current values.
        View itemView = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.server_configuration_item, null);
        View layout = null;
        switch (position) {
            case 0:{
                layout = itemView.findViewById(R.id.configurationItemLabel);
                TextView label = (TextView) itemView.findViewById(R.id.labelText);
                label.setText(R.string.configurationRemoteAccessLabel);
            }
            break;

            case 1:{
                layout = itemView.findViewById(R.id.configurationItemLabel);
                TextView label = (TextView) itemView.findViewById(R.id.labelText);
                label.setText(R.string.configurationRemoteCloudName);
            }
            break;

            case 2:{
                layout = itemView.findViewById(R.id.configurationItemRow);
                // The activity itself is the click listener for every clickable row.
                layout.setOnClickListener(this.activity);
                TextView itemName = (TextView) itemView.findViewById(R.id.itemName);
                itemName.setText(R.string.email);
                TextView itemValue = (TextView) itemView.findViewById(R.id.itemValue);
                // An empty email shows the none placeholder instead of a blank value.
                if (this.activity.email.equals("") == true) {
                    itemValue.setText(R.string.noneValue);
                } else {
                    itemValue.setText(this.activity.email);
                }
            }
            break;

            case 3:{
                layout = itemView.findViewById(R.id.configurationItemRow);
                layout.setOnClickListener(this.activity);
                TextView itemName = (TextView) itemView.findViewById(R.id.itemName);
                itemName.setText(R.string.password);
                TextView itemValue = (TextView) itemView.findViewById(R.id.itemValue);
                // The password text is never displayed; any non-empty value appears as five
                // asterisks whatever its length.
                if (this.activity.password.equals("") == true) {
                    itemValue.setText(R.string.noneValue);
                } else {
                    itemValue.setText("*****");
                }
            }
            break;

            case 4:{
                layout = itemView.findViewById(R.id.configurationItemRow);
                layout.setOnClickListener(this.activity);
                TextView itemName = (TextView) itemView.findViewById(R.id.itemName);
                itemName.setText(R.string.passwordRepeat);
                TextView itemValue = (TextView) itemView.findViewById(R.id.itemValue);
                // Same masking as the password row.
                if (this.activity.repeatedPassword.equals("") == true) {
                    itemValue.setText(R.string.noneValue);
                } else {
                    itemValue.setText("*****");
                }
            }
            break;

            case 5:{
                layout = itemView.findViewById(R.id.configurationItemButton);
                layout.setOnClickListener(this.activity);
                TextView itemText = (TextView) itemView.findViewById(R.id.buttonText);
                itemText.setText(R.string.createAccount);
                ImageView icon = (ImageView) itemView.findViewById(R.id.buttonIcon);
                icon.setBackgroundResource(R.drawable.icon_add);
            }
            break;
        }
        if (layout != null) {
            // The tag gives the activity's click handler the row position, and
            // only the selected sub-layout is made visible.
            layout.setTag(position);
            layout.setVisibility(View.VISIBLE);
        }
        return itemView;
    }
}
