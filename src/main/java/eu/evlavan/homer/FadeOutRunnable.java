package eu.evlavan.homer;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.miravel.wihome.R;

/**
 * Fades the overlay only when progress is visible or overlayVisible is set. Progress is hidden
 * either way.
 */
final class FadeOutRunnable implements Runnable {
    final CameraFrameListener activity;

    FadeOutRunnable(CameraFrameListener activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(this.activity.activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE || this.activity.activity.progressShown) {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this.activity.activity.getApplicationContext(), R.anim.fadeout);
            fadeOutAnimation.setAnimationListener(new FadeOutListener(this));
            // Any animation still on the overlay is cleared so the fade starts from a clean state.
            if(this.activity.activity.findViewById(R.id.overlay).getAnimation() != null) {
                this.activity.activity.findViewById(R.id.overlay).clearAnimation();
            }

            this.activity.activity.findViewById(R.id.overlay).startAnimation(fadeOutAnimation);
        }

        this.activity.activity.findViewById(R.id.progress).setVisibility(View.GONE);
        this.activity.activity.progressShown = false;
    }
}
