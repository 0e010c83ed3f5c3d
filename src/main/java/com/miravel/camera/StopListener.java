package com.miravel.camera;

/**
 * Called through notifyReady at the start of every ConnectTask.
 */
public interface StopListener {
    void onStop();
}
