package eu.evlavan.homer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravel.wihome.R;

import java.util.ArrayList;

/**
 * Menu of connections. When the current connection has proxy support (never on BlackBerry), positions 0
 * and 1 are the remote access toggle and header, and connections start at position 2.
 */
final class ConnectionMenuAdapter extends ArrayAdapter {
    final PanelsActivity activity;
    private final ArrayList connections;

    public ConnectionMenuAdapter(PanelsActivity activity, Context context, ArrayList connections) {
        super(context, R.layout.menu_connection_item);
        this.activity = activity;
        this.connections = connections;
    }

    // Two extra rows (remote access toggle and header) when the current connection has proxy support.
    @Override
    public final int getCount() {
        // Must use the same condition as getView. Otherwise positions map to the wrong connection
        // or run past the list. Example: 3 connections, the current one with proxy support, give a count of 5, and positions
        // 2 to 4 read indices 0 to 2.
        return !this.activity.isBlackBerry && this.activity.currentConnection != null && this.activity.currentConnection.proxySupport ? this.connections.size() + 2 : this.connections.size();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row every call, without reusing convertView, so the disabled header state never
        // carries over to other rows.
        View itemView = inflater.inflate(R.layout.menu_connection_item, null);
        if (!this.activity.isBlackBerry && this.activity.currentConnection != null && this.activity.currentConnection.proxySupport) {
            if (position == 0) {
                itemView.setBackgroundColor(Color.LTGRAY);
                itemView.findViewById(R.id.menuConnectionRow).setBackgroundDrawable(this.activity.getResources().getDrawable(android.R.drawable.list_selector_background));
                TextView nameView = (TextView) itemView.findViewById(R.id.menuConnectionName);
                ImageView iconView = (ImageView) itemView.findViewById(R.id.buttonIcon);
                // The label and icon show what tapping will do: disable while on the cloud
                // connection, enable otherwise.
                if (this.activity.isCloudConnection()) {
                    nameView.setText(R.string.disableRemoteAccess);
                    iconView.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.ic_menu_connections_green));
                } else {
                    nameView.setText(R.string.enableRemoteAccess);
                    iconView.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.ic_menu_connections));
                }
            } else if (position == 1) {
                View rowView = itemView.findViewById(R.id.menuConnectionRow);
                TextView headerView = (TextView) itemView.findViewById(R.id.menuConnectionName);
                headerView.setTextColor(Color.WHITE);
                headerView.setText(R.string.changeConnection);
                rowView.setBackgroundColor(Color.BLACK);
                // Disabled and not clickable so the header cannot be picked like a connection.
                itemView.setEnabled(false);
                itemView.setClickable(false);
            } else {
                Connection connection = (Connection) this.connections.get(position - 2);
                // A null entry still gets a row, keeping the layout's default text.
                if (connection != null) {
                    ((TextView) itemView.findViewById(R.id.menuConnectionName)).setText(connection.label);
                }
            }
        } else {
            Connection connection = (Connection) this.connections.get(position);
            if (connection != null) {
                ((TextView) itemView.findViewById(R.id.menuConnectionName)).setText(connection.label);
            }
        }
        return itemView;
    }
}
