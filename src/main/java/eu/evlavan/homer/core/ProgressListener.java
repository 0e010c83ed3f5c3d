/*
 * Receives progress as a value out of max, and download completion or failure.
 */
package eu.evlavan.homer.core;

public interface ProgressListener {

    public void onProgress(int value, int max);

    public void onDownloadComplete();

    public void onDownloadFailed();
}
