/*
 * Builds the five fixed rows of the LAN password change screen: two headings, a new-password row,
 * a repeat-password row and a change button. getView inflates a new item layout on every call,
 * shows one row variant and masks each entered password. The three interactive rows use the
 * activity as click listener and carry their position as tag, so the activity can tell which was
 * tapped.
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

final class LanPasswordChangeAdapter extends ArrayAdapter {

    final ServerLanPasswordChangeActivity activity;

    public LanPasswordChangeAdapter(final ServerLanPasswordChangeActivity activity, final Context context) {
        super(context, R.layout.server_configuration_item);
        this.activity = activity;
    }

    @Override public final int getCount() {
        // Matches cases 0 to 4 in getView. The default branch leaves any other position with no
        // visible row.
        return 5;
    }

    @Override public final View getView(final int position, final View convertView, final ViewGroup parent) {

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.server_configuration_item, null);

        View row = null;

        switch (position)
        {
            case 0:
                row = view.findViewById(R.id.configurationItemLabel);
                ((TextView) view.findViewById(R.id.labelText)).setText(R.string.configurationLocalAccessLabel);
                break;

            case 1:
                row = view.findViewById(R.id.configurationItemLabel);
                ((TextView) view.findViewById(R.id.labelText)).setText(R.string.passwordChange);
                break;

            case 2:
                row = view.findViewById(R.id.configurationItemRow);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.itemName)).setText(R.string.passwordNew);
                final TextView newPasswordValue = (TextView) view.findViewById(R.id.itemValue);
                // newPassword must not be null, since equals is called on it. An empty value shows
                // the none text, and any other value shows five asterisks, so its length is not
                // revealed.
                if (activity.newPassword.equals("")) {
                    newPasswordValue.setText(R.string.noneValue);
                }
                else {
                    newPasswordValue.setText("*****");
                }
                break;

            case 3:
                row = view.findViewById(R.id.configurationItemRow);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.itemName)).setText(R.string.passwordRepeat);
                final TextView repeatedPasswordValue = (TextView) view.findViewById(R.id.itemValue);
                // The repeated entry is masked the same way. This adapter only displays the two
                // values and never compares them.
                if (activity.repeatedPassword.equals("")) {
                    repeatedPasswordValue.setText(R.string.noneValue);
                }
                else {
                    repeatedPasswordValue.setText("*****");
                }
                break;

            case 4:
                row = view.findViewById(R.id.configurationItemButton);
                row.setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.buttonText)).setText(R.string.change);
                ((ImageView) view.findViewById(R.id.buttonIcon)).setBackgroundResource(R.drawable.icon_save);
                break;

            default:
                break;
        }

        // When row is null (any position outside 0 to 4), nothing is shown or tagged.
        if (row != null) {
            row.setVisibility(View.VISIBLE);
            row.setTag(Integer.valueOf(position));
        }

        return view;
    }
}
