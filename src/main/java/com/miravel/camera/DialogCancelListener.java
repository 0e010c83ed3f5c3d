/*
 * Cancel listener that dismisses the Android dialog, then forwards the cancel to its
 * CredentialsDialog's cancel callback.
 */
package com.miravel.camera;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

	final CredentialsDialog dialog;
	
	DialogCancelListener(CredentialsDialog creDialog){
		this.dialog = creDialog;
	}
	
	public final void onCancel(DialogInterface dialog) {
       dialog.dismiss();
       this.dialog.cancel();
    }
	
}
