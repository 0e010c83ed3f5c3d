/*
 * Callback that CredentialsDialog.cancel invokes when the user backs out of the prompt.
 */
package com.miravel.camera;

public interface CancelCallback {
   public void onCancel();
}
