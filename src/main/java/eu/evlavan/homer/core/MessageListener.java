package eu.evlavan.homer.core;

public interface MessageListener {

    /**
     * onCleared carries no text. onMessage delivers one string.
     */
    public void onReady();

    public void onMessage(String message);
}
