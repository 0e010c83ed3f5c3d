/*
 * Feeds a fixed nine-row list to the connection editing screen, with one row per field of the
 * activity's connection plus two action buttons. Each row layout holds both a field row and a
 * button. getView shows one of them, hides the other, tags the visible one with its position and
 * sends its clicks to the activity, which can read the tag to tell which row was touched. Field
 * values are read from activity.connection on every getView call.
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

final class ConnectionEditAdapter extends ArrayAdapter {
   public ConnectionEditAdapter(ConnectionEditActivity activity, Context context) {
      // No backing list is given, so the row count comes only from getCount.
      super(context, R.layout.editconnection_item);
      this.activity = activity;
   }

   @Override
   public final int getCount() {
      // Positions 0 to 2 are the addresses and password, 3 is the connect button, 4 is the name, 5
      // is the color, 6 is the WiFi network, 7 is auto-connect and 8 is the save button.
      return 9;
   }

   @Override
   public final View getView(int position, View view, ViewGroup parent) {
      View row = view;
      // A recycled row is reused, and the visibility of both parts is reset below, so state left
      // over from another position does not show.
      if (view == null)
         row = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.editconnection_item, null);
      View elementRow = row.findViewById(R.id.elementRow);
      view = row.findViewById(R.id.elementButton);
      // Defaults to the field row; only cases 3 and 8 swap the two parts.
      elementRow.setVisibility(View.VISIBLE);
      view.setVisibility(View.GONE);
      elementRow.setOnClickListener(activity);
      view.setOnClickListener(activity);
      TextView itemName = (TextView)row.findViewById(R.id.itemName);
      TextView itemValue = (TextView)row.findViewById(R.id.itemValue);
      TextView buttonName = (TextView)row.findViewById(R.id.buttonName);
      ImageView buttonIcon = (ImageView)row.findViewById(R.id.buttonIcon);
      switch(position) {
      case 0: // '\0'
         elementRow.setTag(Integer.valueOf(0));
         itemName.setText(R.string.connectionLanAddress);
         itemValue.setText(activity.connection.lanAddress);
         // This second setText replaces the first, so an empty address shows the "none" text.
         itemValue.setText(activity.connection.lanAddress.length() != 0 ? activity.connection.lanAddress : activity.getString(R.string.noneValue));
         break;

      case 1: // '\001'
         elementRow.setTag(Integer.valueOf(1));
         itemName.setText(R.string.connectionWanAddress);
         itemValue.setText(activity.connection.wanAddress);
         itemValue.setText(activity.connection.wanAddress.length() != 0 ? activity.connection.wanAddress : activity.getString(R.string.noneValue));
         break;

      case 2: // '\002'
         elementRow.setTag(Integer.valueOf(2));
         itemName.setText(R.string.connectionPassword);
         itemValue.setText(activity.connection.password);
         // The password is never displayed; a non-empty one shows as five asterisks.
         itemValue.setText(activity.connection.password.length() != 0 ? "*****" : activity.getString(R.string.noneValue));
         break;

      case 6: // '\006'
         elementRow.setTag(Integer.valueOf(6));
         itemName.setText(R.string.connectionWiFi);
         // Unlike the other text fields, there is no empty-value fallback here.
         itemValue.setText(activity.connection.associatedWiFi);
         break;

      case 7: // '\007'
         elementRow.setTag(Integer.valueOf(7));
         itemName.setText(R.string.connectionAssociate);
         itemValue.setText(activity.connection.autoConnect ? activity.getString(R.string.buttonYes) : activity.getString(R.string.buttonNo));
         break;

      case 4: // '\004'
         elementRow.setTag(Integer.valueOf(4));
         itemName.setText(R.string.connectionName);
         itemValue.setText(activity.connection.label.length() != 0 ? activity.connection.label : activity.getString(R.string.noneValue));
         break;

      case 5: // '\005'
         elementRow.setTag(Integer.valueOf(5));
         itemName.setText(R.string.connectionColor);
         // A color of -1 means none; any other value indexes ColorPalette.colorNames directly and
         // must be within its range.
         itemValue.setText(activity.connection.color != -1 ? activity.getString(ColorPalette.colorNames[activity.connection.color]) : activity.getString(R.string.noneValue));
         break;

      case 3: // '\003'
         // Button rows carry their tag on the button view rather than on the field row.
         view.setTag(Integer.valueOf(3));
         buttonName.setText(R.string.connect);
         buttonIcon.setBackgroundResource(R.drawable.icon_edit);
         view.setVisibility(View.VISIBLE);
         elementRow.setVisibility(View.GONE);
         break;

      case 8: // '\b'
         view.setTag(Integer.valueOf(8));
         buttonName.setText(R.string.save);
         buttonIcon.setBackgroundResource(R.drawable.icon_save);
         view.setVisibility(View.VISIBLE);
         elementRow.setVisibility(View.GONE);
         break;
      }
      return row;
   }

   final ConnectionEditActivity activity;
}
