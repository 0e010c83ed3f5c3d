/*
 * Receives the outcome of a password prompt: either cancelled, or the text that was entered.
 */
package eu.evlavan.homer.core;

public interface PasswordListener {

    /**
     * onPasswordCancelled carries no text. onPasswordEntered delivers one string.
     */
    public void onPasswordCancelled();

    public void onPasswordEntered(String password);
}
