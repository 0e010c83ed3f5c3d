/*
 * Negative-button handler that dismisses the dialog, then runs the same CredentialsDialog cancel
 * path as a cancel.
 */
package com.miravel.camera;

import android.content.DialogInterface;

final class NegativeButtonListener implements DialogInterface.OnClickListener {
    
	final CredentialsDialog dialog;
	
	NegativeButtonListener(CredentialsDialog creDialog){
		this.dialog = creDialog;
	}
	
	public final void onClick(DialogInterface dialog,int id)
    {
       dialog.dismiss();
       this.dialog.cancel();
    }
}
