package eu.evlavan.homer.core;

public interface SessionCallbacks {

    public void onSessionStarted();

    public void onSessionEnded();

    /**
     * Failure has its own callback, separate from a normal end.
     */
    public void onSessionFailed();
}
