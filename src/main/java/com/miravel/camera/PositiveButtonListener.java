/*
 * Positive-button handler that dismisses the dialog, reads the login and password fields from the
 * CredentialsDialog's inflated layout, and passes their text to submitCredentials.
 */
package com.miravel.camera;

import android.content.DialogInterface;
import android.widget.EditText;

import com.miravel.wihome.R;

final class PositiveButtonListener implements DialogInterface.OnClickListener {
	
	final CredentialsDialog dialog;
	
	PositiveButtonListener(CredentialsDialog creDialog){
		this.dialog = creDialog;
	}
	
	public final void onClick(DialogInterface dialogObj,int id) {
	       dialogObj.dismiss();
	       
	       // layout is set only by createDialog, which must already have run for these lookups to
	       // work.
	       EditText loginText = (EditText)dialog.layout.findViewById(R.id.dialogLogin);
	       EditText passText = (EditText)dialog.layout.findViewById(R.id.dialogPass);
	       
	       dialog.submitCredentials(loginText.getText().toString(), passText.getText().toString());
	}
}
