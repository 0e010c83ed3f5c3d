/*
 * Lays out the connection list screen as a single list with a header row, one row per saved
 * connection, then add, find, a second label row and settings. With n connections, position 0 is
 * the header, 1 to n are connections, n+1 is add, n+2 is find, n+3 is the label and n+4 is
 * settings, for n+5 rows. getView first picks the layout for the position, then attaches the
 * listener that sends clicks back to the activity. Every row is inflated fresh, and convertView is
 * not reused.
 */
package eu.evlavan.homer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miravel.wihome.R;

import java.util.ArrayList;

final class ConnectionListAdapter extends ArrayAdapter {

   /**
    * Both arguments are the list activity; the list is kept so the count and position lookups
    * follow its current size.
    */
   public ConnectionListAdapter(ConnectionListActivity activity, ConnectionListActivity context, ArrayList connections)
   {
      super(context, R.layout.connection_item, connections);
      this.activity = activity;
      this.connections = connections;
   }

   @Override
   public final int getCount()
   {
      // There are five fixed rows around the connections, so 3 connections give 8 rows.
      return 5 + connections.size();
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent)
   {
       // With 3 connections, the settings row sits at position 7.
       int settingsPosition = 4 + connections.size();
       View row;
       if ( position == 1 + connections.size())
           row = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.addconnection_item, null);
       else
       if (position == 2 + connections.size())
           row = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.findconnection_item, null);
       else if (position == settingsPosition)
           row = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.gotosettings_item, null);
       else
       if(position == 0)
       {
           LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
           row = inflater.inflate(R.layout.server_configuration_item, null);
           View label = row.findViewById(R.id.configurationItemLabel);
           label.setVisibility(View.VISIBLE);
           ((TextView)label.findViewById(R.id.labelText)).setText(R.string.connectionList);
       } else
           if(position == 3 + connections.size())
           {
               LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
               row = inflater.inflate(R.layout.server_configuration_item, null);
               View label = row.findViewById(R.id.configurationItemLabel);
               label.setVisibility(View.VISIBLE);
           } else
           {
               // Positions 1 to n fall through to here and get the connection row layout.
               row = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.connection_item, null);
           }
       // This second pass wires the click listeners; the header and label rows get none.
       if(position == 1 + connections.size())
       {
           View connectionRow = row.findViewById(R.id.connectionRow);
           connectionRow.setOnClickListener(new AddConnectionItemClickListener(this));
       } else
           if(position == 2 + connections.size())
           {
               View connectionRow = row.findViewById(R.id.connectionRow);
               connectionRow.setOnClickListener(new FindConnectionItemClickListener(this));
           } else
               if(position == settingsPosition)
               {
                   View connectionRow = row.findViewById(R.id.connectionRow);
                   connectionRow.setOnClickListener(new GotoSettingsItemClickListener(this));
               } else
                   if(position != 0 && position != 3 + connections.size())
                   {
                       // Position p maps to list index p-1, so with connections [a, b], position 1
                       // is a and position 2 is b.
                       Connection connection = (Connection)connections.get(position - 1);
                       // A null entry leaves the inflated row unbound and without a click
                       // listener.
                       if(connection == null)
                       {
                           return row;
                       } else
                       {
                           View connectionRow = row.findViewById(R.id.connectionRow);
                           connectionRow.setOnClickListener(new ConnectionRowClickListener(this, connection));
                           // The connection is also stored as the row's tag.
                           connectionRow.setTag(connection);
                           View colorView = row.findViewById(R.id.connectionColor);
                           // If the layout has no color view, the name and description are left as
                           // the layout defines them.
                           if(colorView == null)
                           {
                               return row;
                           } else
                           {
                               // color is used directly as an index into
                               // ColorPalette.colorValues, so it must be valid there.
                               colorView.setBackgroundColor(ColorPalette.colorValues[connection.color]);
                               TextView name = (TextView)row.findViewById(R.id.connectionName);
                               name.setText(connection.label);
                               TextView description = (TextView)row.findViewById(R.id.connectionDescription);
                               // "lanAddress / wanAddress", with the separator only when both are
                               // non-empty. "a" and "b" give "a / b"; "a" and "" give "a".
                               StringBuilder addresses = (new StringBuilder(String.valueOf(connection.lanAddress))).append(connection.lanAddress.length() <= 0 || connection.wanAddress.length() <= 0 ? "" : " / ").append(connection.wanAddress);
                               String alias;
                               // The proxy alias is used only when both are empty and a
                               // proxy exists.
                               if(connection.lanAddress.length() == 0 && connection.wanAddress.length() == 0 && connection.proxy != null)
                                   alias = connection.proxy.alias;
                               else
                                   alias = "";
                               // With both addresses empty and a proxy alias "x", the description
                               // reads "x".
                               description.setText(addresses.append(alias).toString());
                               return row;
                           }
                       }
                   }
       return row;
   }

   final ConnectionListActivity activity;
   private final ArrayList connections;
}
