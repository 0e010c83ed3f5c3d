/*
 * Runs when a camera frame is ready: if the activity's progress indicator is flagged or still
 * visible, it posts a FadeOutRunnable to the UI thread, then records the current time as the
 * activity's last frame time.
 */
package eu.evlavan.homer;

import android.view.View;

import com.miravel.camera.ReadyListener;
import com.miravel.wihome.R;

final class CameraFrameListener implements ReadyListener
{
	CameraFrameListener(CameraPreviewActivity activity) { this.activity = activity; }
	 
	final CameraPreviewActivity activity;

	@Override
	public final void onReady() 
	{
		
		if (activity.progressShown || activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE)
			activity.runOnUiThread(new FadeOutRunnable(this));
		
		activity.lastFrameTime = System.currentTimeMillis();
	}

}
