/*
 * Declares a single no-argument callback for connect notifications.
 */
package com.miravel.camera;

/**
 * Called through notifyConnect at the start of every ConnectTask.
 */
public interface ConnectListener {
    void onConnect();
}
