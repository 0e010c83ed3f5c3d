/*
 * Builds an AlertDialog that asks for a login and password using the dialog_credentials layout,
 * and routes the result to callbacks. Callers set the title and button labels first, then call
 * createDialog. The positive button's listener reads both fields and calls submitCredentials. The
 * negative button or a cancel calls cancel instead. Either callback may be null, in which case its
 * button is left out.
 */
package com.miravel.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miravel.wihome.R;

/** 
 * CredentialsDialog prompts user for username and password
 */
public final class CredentialsDialog {
   /**
    * Static, so each new instance replaces the context that every instance's createDialog uses.
    */
   private static Context context = null;
   
   private CredentialsCallback credentialsCallback = null;
   private CancelCallback cancelCallback = null;
   
   private String title = "";
   private String positiveLabel = "";
   private String negativeLabel = "";
   
   /**
    * Assigned only in createDialog; PositiveButtonListener reads the fields from it, so the dialog
    * must be created before any click arrives.
    */
   LinearLayout layout;
   
   public CredentialsDialog(Context cxt, CancelCallback cc, CredentialsCallback cb) {
      context = cxt;
      credentialsCallback = cb;
      cancelCallback = cc;
   }

   public AlertDialog createDialog(){
		
	   	// Title and labels are read here, so the setters take effect only if they are called
	   	// before createDialog.
	   	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		        
        LayoutInflater inflater = LayoutInflater.from(context);
        layout = (LinearLayout)inflater.inflate(R.layout.dialog_credentials, null);
        
        EditText loginText = (EditText)layout.findViewById(R.id.dialogLogin);
        loginText.requestFocus();
         
        builder.setView(layout);
        
        // Without a cancel callback, the dialog gets neither a negative button nor a cancel
        // listener.
        if(cancelCallback != null){
	         builder.setCancelable(true);
	         builder.setNegativeButton(negativeLabel, new NegativeButtonListener(this));
	         builder.setOnCancelListener(new DialogCancelListener(this));
        }
        
        if(credentialsCallback != null){
	        builder.setPositiveButton(positiveLabel, new PositiveButtonListener(this));
        }
        
        return builder.create();
   }
   
   public void setTitle(String text){
	   title = text;
   }
   
   /************
   * Pass the entered username and password to the callback
   */
   public void submitCredentials(String username,String password) {
	   
      if(credentialsCallback != null) credentialsCallback.onCredentials(username,password);
   }

   public void cancel() {
      if (cancelCallback != null) cancelCallback.onCancel();
   }
   
   public void setPositiveLabel(String label){
	   positiveLabel = label;
   }
   
   public void setNegativeLabel(String label){
	   negativeLabel = label;
   }
}
