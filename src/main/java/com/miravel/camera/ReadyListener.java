package com.miravel.camera;

/**
 * Called each time the view reports that playback started.
 */
public interface ReadyListener {
    void onReady();
}
