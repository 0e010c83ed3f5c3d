package com.miravel.camera;

/**
 * Called each time the view reports a drawn frame.
 */
public interface ReadyListener {
    void onReady();
}
