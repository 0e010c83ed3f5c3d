/*
 * Worker-thread body: calls createAccount with the activity's email and password, then posts the
 * returned code to the UI thread in a CreateAccountResultRunnable.
 */
package eu.evlavan.homer;

final class CreateAccountRunnable implements Runnable {
    final CreateAccountConfirmListener listener;

    CreateAccountRunnable(CreateAccountConfirmListener listener) {
        super();
        this.listener = listener;
        return;
    }

    @Override
    public final void run() {
        this.listener.activity.runOnUiThread(new CreateAccountResultRunnable(this, this.listener.activity.cloudService.createAccount(this.listener.activity.email, this.listener.activity.password)));
        return;
    }
}
