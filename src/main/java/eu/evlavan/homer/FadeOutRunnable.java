/*
 * Posted as a Runnable, this reaches the activity through the frame listener, starts the fadeout
 * animation on the overlay and hides the progress view. FadeOutListener takes over when the fade
 * ends.
 */
package eu.evlavan.homer;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.miravel.wihome.R;

/**
 * Fades the overlay only when progress is visible or progressShown is set. Progress is hidden
 * either way.
 */
final class FadeOutRunnable implements Runnable {
    final CameraFrameListener frameListener;

    FadeOutRunnable(CameraFrameListener frameListener) {
        this.frameListener = frameListener;
    }

    @Override
    public final void run() {
        if(this.frameListener.activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE || this.frameListener.activity.progressShown) {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this.frameListener.activity.getApplicationContext(), R.anim.fadeout);
            fadeOutAnimation.setAnimationListener(new FadeOutListener(this));
            // The fade attached to the overlay is the new one, not a leftover animation.
            if(this.frameListener.activity.findViewById(R.id.overlay).getAnimation() != null) {
                this.frameListener.activity.findViewById(R.id.overlay).clearAnimation();
            }

            this.frameListener.activity.findViewById(R.id.overlay).startAnimation(fadeOutAnimation);
        }

        // Clearing progressShown along with hiding progress means a second run does not fade the
        // overlay again until one of them is set anew.
        this.frameListener.activity.findViewById(R.id.progress).setVisibility(View.GONE);
        this.frameListener.activity.progressShown = false;
    }
}
