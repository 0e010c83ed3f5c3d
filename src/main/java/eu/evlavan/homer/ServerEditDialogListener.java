/*
 * Confirm handler for the server edit dialog. It reads the text from the dialoganswer field inside
 * the dialog view, gives it to the activity as the pending value for itemIndex, and then hides the
 * keyboard.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

final class ServerEditDialogListener implements DialogInterface.OnClickListener 
{
	ServerEditDialogListener(ServerLanSettingActivity activity, View view, int itemIndex)
	{ 
		this.activity = activity;
		this.view = view;
		this.itemIndex = itemIndex;
	}
	
	final ServerLanSettingActivity activity;
	private final View view;
	private final int itemIndex;
	
	@Override
	public final void onClick(DialogInterface dialog, int id) 
	{
		EditText input = (EditText) view.findViewById(R.id.dialoganswer);
		String val = input.getText().toString();
		activity.setPendingValue(itemIndex, val);
		activity.hideKeyboard(view);
	}
}
