package eu.evlavan.homer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravel.wihome.R;

/**
 * Adapter for the connection edit screen. Rows come from the activity's connection, not from the
 * ArrayAdapter's own list, which stays empty.
 */
final class ConnectionEditAdapter extends ArrayAdapter {
   public ConnectionEditAdapter(ConnectionEditActivity activity, Context context) {
      super(context, R.layout.editconnection_item);
      this.activity = activity;
   }

   @Override
   public final int getCount() {
      // Always nine rows, positions 0 to 8, each filled by one case of the switch below.
      return 9;
   }

   @Override
   public final View getView(int n, View view, ViewGroup viewgroup) {
      View view1 = view;
      // A recycled view is reused as is. A new one is inflated only when none is passed in.
      if (view == null)
         view1 = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.editconnection_item, null);
      View view2 = view1.findViewById(R.id.elementRow);
      view = view1.findViewById(R.id.elementButton);
      // Visibility is reset on every call because a recycled view may come from a button row (3 or
      // 8), which hides the element row.
      view2.setVisibility(View.VISIBLE);
      view.setVisibility(View.GONE);
      // Both views report to the activity. The Integer tag set in each case tells it which row was
      // clicked.
      view2.setOnClickListener(activity);
      view.setOnClickListener(activity);
      TextView textview = (TextView)view1.findViewById(R.id.itemName);
      TextView textview1 = (TextView)view1.findViewById(R.id.itemValue);
      TextView textview2 = (TextView)view1.findViewById(R.id.buttonName);
      ImageView imageview = (ImageView)view1.findViewById(R.id.buttonIcon);
      // Cases are not in numeric order. The tag, not the case order, identifies the row.
      switch(n) {
      case 0: // '\0'
         view2.setTag(Integer.valueOf(0));
         textview.setText(R.string.connectionLanAddress);
         textview1.setText(activity.connection.lanAddress);
         // An empty value shows the "none" placeholder instead of a blank field.
         textview1.setText(activity.connection.lanAddress.length() != 0 ? activity.connection.lanAddress : activity.getString(R.string.noneValue));
         break;

      case 1: // '\001'
         view2.setTag(Integer.valueOf(1));
         textview.setText(R.string.connectionWanAddress);
         textview1.setText(activity.connection.wanAddress);
         textview1.setText(activity.connection.wanAddress.length() != 0 ? activity.connection.wanAddress : activity.getString(R.string.noneValue));
         break;

      case 2: // '\002'
         view2.setTag(Integer.valueOf(2));
         textview.setText(R.string.connectionPassword);
         textview1.setText(activity.connection.password);
         // The value itself is never shown. Only whether it is empty shows, as a mask or the
         // placeholder.
         textview1.setText(activity.connection.password.length() != 0 ? "*****" : activity.getString(R.string.noneValue));
         break;

      case 6: // '\006'
         view2.setTag(Integer.valueOf(6));
         textview.setText(R.string.connectionWiFi);
         textview1.setText(activity.connection.associatedWiFi);
         break;

      case 7: // '\007'
         view2.setTag(Integer.valueOf(7));
         textview.setText(R.string.connectionAssociate);
         textview1.setText(activity.connection.autoConnect ? activity.getString(R.string.buttonYes) : activity.getString(R.string.buttonNo));
         break;

      case 4: // '\004'
         view2.setTag(Integer.valueOf(4));
         textview.setText(R.string.connectionName);
         textview1.setText(activity.connection.label.length() != 0 ? activity.connection.label : activity.getString(R.string.noneValue));
         break;

      case 5: // '\005'
         view2.setTag(Integer.valueOf(5));
         textview.setText(R.string.connectionColor);
         // -1 means no colour. Any other value indexes ColorPalette.colorNames, so it must be
         // within that array.
         textview1.setText(activity.connection.color != -1 ? activity.getString(ColorPalette.colorNames[activity.connection.color]) : activity.getString(R.string.noneValue));
         break;

      // Rows 3 and 8 are buttons. The tag goes on the button view, and the element row is hidden.
      case 3: // '\003'
         view.setTag(Integer.valueOf(3));
         textview2.setText(R.string.connect);
         imageview.setBackgroundResource(R.drawable.icon_edit);
         view.setVisibility(View.VISIBLE);
         view2.setVisibility(View.GONE);
         break;

      case 8: // '\b'
         view.setTag(Integer.valueOf(8));
         textview2.setText(R.string.save);
         imageview.setBackgroundResource(R.drawable.icon_save);
         view.setVisibility(View.VISIBLE);
         view2.setVisibility(View.GONE);
         break;
      }
      return view1;
   }

   final ConnectionEditActivity activity;
}
