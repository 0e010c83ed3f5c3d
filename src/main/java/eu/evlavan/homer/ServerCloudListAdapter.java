/*
 * Builds the rows of the cloud server list screen: three fixed rows for email, password and a
 * download button, then one row per entry in the activity's servers array. Each row is inflated
 * fresh. Its clickable part gets the activity as click listener and its position as tag, so the
 * activity's click handler can tell rows apart.
 */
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

import eu.evlavan.homer.connection.VpnServer;

final class ServerCloudListAdapter extends ArrayAdapter {

	public ServerCloudListAdapter(ServerCloudListActivity xiActivity, Context xiContext) {
		super(xiContext, R.layout.server_configuration_item);
		activity = xiActivity;
	}
	
    @Override
    public final int getCount() {
	    // The three fixed rows come first; with 4 servers the count is 7, and positions 3 to 6 map
	    // to servers 0 to 3.
	    return activity.servers.length + 3;
    }

	@Override
    public final View getView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused, so every call inflates a new row.
		final View row = inflater.inflate(R.layout.server_configuration_item, null);
		View click = null;
		switch (position) {
			case 0: {
				click = row.findViewById(R.id.configurationItemRow);
				click.setOnClickListener(activity);
				((TextView) row.findViewById(R.id.itemName)).setText(R.string.email);
			    ((TextView) row.findViewById(R.id.itemValue)).setText(activity.email);
		        break;
			}
			case 1: {
				click = row.findViewById(R.id.configurationItemRow);
				click.setOnClickListener(activity);
				((TextView) row.findViewById(R.id.itemName)).setText(R.string.password);
				TextView value = ((TextView) row.findViewById(R.id.itemValue));
				if (activity.password.equals("")) {
					value.setText(R.string.noneValue);
				}
				else {
					// Any non-empty password shows the same fixed mask, so its length is not
					// revealed.
					value.setText("*****");
				}
			    break;
			}
			case 2: {
				click = row.findViewById(R.id.configurationItemButton);
				click.setOnClickListener(activity);
				((TextView) row.findViewById(R.id.buttonText)).setText(R.string.downloadServerList);
				((ImageView) row.findViewById(R.id.buttonIcon)).setBackgroundResource(R.drawable.icon_edit);
			    break;
			}
			default: {
				int index = position - 3;
				// A position outside the servers array leaves click null, so that row is returned
				// without a tag or listener.
				if (index >= 0 && index < activity.servers.length) {
					VpnServer server = activity.servers[index];
					click = row.findViewById(R.id.configurationItemRow2);
					click.setOnClickListener(activity);
				    ((TextView) row.findViewById(R.id.itemName2)).setText(server.name);
				    ((TextView) row.findViewById(R.id.itemValue2)).setText(server.uuid);
				    ImageView state = (ImageView) row.findViewById(R.id.itemIcon2);
				    // Green marks an active server, red an inactive one.
				    if (server.active) {
				    	state.setBackgroundColor(Color.GREEN);
				    }
				    else {
				    	state.setBackgroundColor(Color.RED);
				    }
				}
			    break;
			}
		} 
		// Only the view picked above is tagged and made visible; the layout's other parts keep the
		// visibility they were inflated with.
		if (click != null) {
			click.setTag(position);
	        click.setVisibility(View.VISIBLE);
		}
		
		return row;
	}
	
	final ServerCloudListActivity activity;
}
