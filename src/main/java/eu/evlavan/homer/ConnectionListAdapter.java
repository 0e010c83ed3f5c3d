package eu.evlavan.homer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miravel.wihome.R;

import java.util.ArrayList;

/**
 * Row layout for n connections: 0 header, 1..n connections, n+1 add, n+2 find, n+3 second header,
 * n+4 settings.
 */
final class ConnectionListAdapter extends ArrayAdapter {

   public ConnectionListAdapter(ConnectionListActivity connectionchooserActivity, ConnectionListActivity context, ArrayList arraylist)
   {
      super(context, R.layout.connection_item, arraylist);
      activity = connectionchooserActivity;
      connections = arraylist;
   }

   @Override
   public final int getCount()
   {
      // Five fixed rows plus one per connection. For example, n = 2 gives 7 rows: 0 header, 1-2
      // connections, 3 add, 4 find, 5 header, 6 settings.
      return 5 + connections.size();
   }

   @Override
   public final View getView(int position, View view, ViewGroup viewgroup)
   {
       int i = 4 + connections.size();
       View view1;
       // Every call inflates a new view and never reuses the recycled one, since the layout
       // depends on position.
       if ( position == 1 + connections.size())
           view1 = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.addconnection_item, null);
       else
       if (position == 2 + connections.size())
           view1 = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.findconnection_item, null);
       else if (position == i)
           view1 = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.gotosettings_item, null);
       else
       if(position == 0)
       {
           LayoutInflater layoutinflater = (LayoutInflater)activity.getSystemService("layout_inflater");
           view1 = layoutinflater.inflate(R.layout.server_configuration_item, null);
           View view2 = view1.findViewById(R.id.configurationItemLabel);
           // Header rows use the configuration item layout with its label made visible.
           view2.setVisibility(View.VISIBLE);
           ((TextView)view2.findViewById(R.id.labelText)).setText(R.string.connectionList);
       } else
           if(position == 3 + connections.size())
           {
               LayoutInflater layoutinflater1 = (LayoutInflater)activity.getSystemService("layout_inflater");
               view1 = layoutinflater1.inflate(R.layout.server_configuration_item, null);
               View view3 = view1.findViewById(R.id.configurationItemLabel);
               // The second header shows its label but keeps the text from the layout.
               view3.setVisibility(View.VISIBLE);
           } else
           {
               view1 = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.connection_item, null);
           }
       if(position == 1 + connections.size())
       {
           View view4 = view1.findViewById(R.id.connectionRow);
           view4.setOnClickListener(new AddConnectionItemClickListener(this));
       } else
           if(position == 2 + connections.size())
           {
               View view5 = view1.findViewById(R.id.connectionRow);
               view5.setOnClickListener(new FindConnectionItemClickListener(this));
           } else
               if(position == i)
               {
                   View view6 = view1.findViewById(R.id.connectionRow);
                   view6.setOnClickListener(new GotoSettingsItemClickListener(this));
               } else
                   if(position != 0 && position != 3 + connections.size())
                   {
                       // Subtracting 1 maps positions 1..n to list indexes 0..n-1.
                       Connection connection = (Connection)connections.get(position - 1);
                       // A null entry returns the bare row, with no listener or text.
                       if(connection == null)
                       {
                           return view1;
                       } else
                       {
                           View view7 = view1.findViewById(R.id.connectionRow);
                           view7.setOnClickListener(new ConnectionRowClickListener(this, connection));
                           view7.setTag(connection);
                           View view8 = view1.findViewById(R.id.connectionColor);
                           // Returns early if the inflated layout has no colour view.
                           if(view8 == null)
                           {
                               return view1;
                           } else
                           {
                               // color is used directly as an index into
                               // ColorPalette.colorValues, so it must be valid there.
                               view8.setBackgroundColor(ColorPalette.colorValues[connection.color]);
                               TextView textview = (TextView)view1.findViewById(R.id.connectionName);
                               textview.setText(connection.label);
                               TextView textview1 = (TextView)view1.findViewById(R.id.connectionDescription);
                               // "password / address", with the separator only when both are
                               // non-empty. "a" and "b" give "a / b"; "a" and "" give "a".
                               StringBuilder stringbuilder = (new StringBuilder(String.valueOf(connection.lanAddress))).append(connection.lanAddress.length() <= 0 || connection.wanAddress.length() <= 0 ? "" : " / ").append(connection.wanAddress);
                               String s;
                               // The profile description is used only when both are empty and a
                               // profile exists.
                               if(connection.lanAddress.length() == 0 && connection.wanAddress.length() == 0 && connection.proxy != null)
                                   s = connection.proxy.alias;
                               else
                                   s = "";
                               textview1.setText(stringbuilder.append(s).toString());
                               return view1;
                           }
                       }
                   }
       return view1;
   }

   final ConnectionListActivity activity;
   private final ArrayList connections;
}
