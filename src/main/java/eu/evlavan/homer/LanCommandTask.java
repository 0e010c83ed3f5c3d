/*
 * Runs the activity's fetchUrl for one URL on an AsyncTask worker thread, keeping the fetch off
 * the UI thread. The returned text is discarded.
 */
package eu.evlavan.homer;

import android.os.AsyncTask;

final class LanCommandTask extends AsyncTask<String, Integer, String> {
    final CameraPreviewActivity activity;

    LanCommandTask(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    /**
     * The byte argument is ignored and only gives this constructor a separate signature.
     */
    LanCommandTask(CameraPreviewActivity activity, byte unused) {
        // Delegates to the one-argument constructor, so both forms build the same task.
        this(activity);
    }

    @Override
    protected final String doInBackground(String... params) {
        // Only the first argument is loaded, and an empty argument list throws. The result goes
        // nowhere because onPostExecute is empty.
        return this.activity.fetchUrl(params[0]);
    }

    @Override
    protected final void onPostExecute(String result) {
    }
}
