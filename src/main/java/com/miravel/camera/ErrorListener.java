/*
 * Receives the integer error codes that MjpegClient.notifyError passes on unchanged.
 */
package com.miravel.camera;

public interface ErrorListener {
    void onError(int cause);
}
