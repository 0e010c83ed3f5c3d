/*
 * On the dialog's OK button, reads the typed answer and passes it to setConnectionField with the
 * field type and the index held in the view's tag, then hides the keyboard.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.miravel.wihome.R;

final class DialogSubmitListener implements DialogInterface.OnClickListener {
	final ConnectionEditActivity activity;
	private final View view;
	private final int itemType;

	DialogSubmitListener(ConnectionEditActivity activity, View view, int itemType) {
		this.activity = activity;
		this.view = view;
		this.itemType = itemType;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String text = ((EditText) view.findViewById(R.id.dialoganswer)).getText().toString();
		// The view's tag must already hold an Integer, or the cast fails.
		activity.setConnectionField(itemType, text, ((Integer) view.getTag()).intValue());
		activity.hideKeyboard(view);
	}
}
