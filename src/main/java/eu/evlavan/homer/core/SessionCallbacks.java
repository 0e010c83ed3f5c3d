package eu.evlavan.homer.core;

public interface SessionCallbacks {

    public void onStop();

    public void onReset();

    /**
     * Failure has its own callback, separate from a normal end.
     */
    public void onStart();
}
