/*
 * Builds the rows of the server configuration list: a general section (name, color), a local
 * access button, and a remote access section with the mode and its login. A WAN address row is
 * added only when the connection is in WAN mode. Each getView call inflates a fresh
 * server_configuration_item layout, makes one row variant visible, fills it from
 * activity.connection and tags it with its position for the activity's click handler. Because the
 * row count follows remoteAccessMode, row 7 appears or disappears as the mode changes.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravel.wihome.R;

import eu.evlavan.homer.types.ConnectionMode;

final class ConfigurationAdapter extends ArrayAdapter
{
    final ServerConfigurationActivity activity;

    public ConfigurationAdapter(final ServerConfigurationActivity activity, final Context context)
    {
        super(context, R.layout.server_configuration_item);

        this.activity = activity;
    }

    @Override
	public final int getCount()
    {
        // WAN mode adds the address row at position 7, giving eight rows. Any other mode gives
        // seven rows, at positions 0 to 6.
        return (activity.connection.remoteAccessMode == ConnectionMode.WAN) ? 8 : 7;
    }

    @Override
	public final View getView(final int position, final View convertView, final ViewGroup parent)
    {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so each row is built from a freshly inflated layout.
        final View view = inflater.inflate(R.layout.server_configuration_item, null);

        View row = null;

        switch (position)
        {
            case 0:
                row = view.findViewById(R.id.configurationItemLabel);
                ((TextView) view.findViewById(R.id.labelText)).setText(R.string.configurationGeneralLabel);
                break;

            case 1:
                row = view.findViewById(R.id.configurationItemRow);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.itemName)).setText(R.string.connectionName);
                ((TextView) view.findViewById(R.id.itemValue)).setText(activity.connection.label);
                break;

            // connection.color is used as the index into ColorPalette.colorNames, so it must lie
            // within that array.
            case 2:
                row = view.findViewById(R.id.configurationItemRow);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.itemName)).setText(R.string.connectionColor);
                ((TextView) view.findViewById(R.id.itemValue)).setText(ColorPalette.colorNames[activity.connection.color]);
                break;

            case 3:
                row = view.findViewById(R.id.configurationItemLabel);
                ((TextView) view.findViewById(R.id.labelText)).setText(R.string.configurationLocalAccessLabel);
                break;

            case 4:
                row = view.findViewById(R.id.configurationItemButton);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.buttonText)).setText(R.string.configurationLocalAccessConfigure);
                ((ImageView) view.findViewById(R.id.buttonIcon)).setBackgroundResource(R.drawable.icon_edit);
                break;

            case 5:
                row = view.findViewById(R.id.configurationItemLabel);
                ((TextView) view.findViewById(R.id.labelText)).setText(R.string.configurationRemoteAccessLabel);
                break;

            case 6:
                // Uses the button-with-text variant so the mode name and, in CLOUD mode, the login
                // can share one tappable row.
                row = view.findViewById(R.id.configurationItemButtonWithText);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.buttonLabel)).setText(getRemoteAccessText());
                final TextView buttonValue = (TextView) view.findViewById(R.id.buttonValue);

                // Only CLOUD shows a value: the proxy login, or the none text when no proxy
                // profile is set. Every other mode hides the value text.
                switch (activity.connection.remoteAccessMode)
                {
                    case CLOUD:
                        if (activity.connection.proxy != null) {
                            buttonValue.setText(activity.connection.proxy.login);
                        }
                        else {
                            buttonValue.setText(R.string.noneValue);
                        }
                        break;

                    default:
                        buttonValue.setVisibility(View.GONE);
                        break;
                }

                ((ImageView) view.findViewById(R.id.buttonTextIcon)).setBackgroundResource(R.drawable.icon_edit);
                break;

            case 7:
                row = view.findViewById(R.id.configurationItemRow);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.itemName)).setText(R.string.connectionWanAddress);
                TextView addressValue = (TextView) view.findViewById(R.id.itemValue);
                // wanAddress must not be null, since its length is read. An empty address shows
                // the none text.
                if (activity.connection.wanAddress.length() > 0)
                    addressValue.setText(activity.connection.wanAddress);
                else
                    addressValue.setText(R.string.noneValue);
                break;
        }

        if (row != null)
        {
            row.setVisibility(View.VISIBLE);
            row.setTag(Integer.valueOf(position));
        }

        return view;
    }

    /**
     * Looks up the display name for activity.remoteAccessMode by using its getValue result as the
     * index into the configurationRemoteAccessList string array. This reads the activity's own
     * remoteAccessMode field, not the connection.remoteAccessMode used elsewhere in this adapter.
     * For example, a getValue of 1 picks the second string. A missing array resource yields the
     * empty string; an index past the end of the array is not caught.
     */
    private String getRemoteAccessText()
    {
        String remoteAccessText = "";

        try
        {
            final String[] remoteAccessList = activity.getResources().getStringArray(R.array.configurationRemoteAccessList);
            remoteAccessText = remoteAccessList[activity.remoteAccessMode.getValue()];
        }
        catch (final Resources.NotFoundException e)
        {
            // Ignore
        }

        return remoteAccessText;
    }
}
