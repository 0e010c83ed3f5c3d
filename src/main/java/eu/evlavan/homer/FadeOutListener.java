package eu.evlavan.homer;

import android.view.animation.Animation;

import com.miravel.wihome.R;

/**
 * When the fade ends, this forces the overlay to lay out and redraw. The menu is then collapsed
 * unless menuDisabled is set.
 */
final class FadeOutListener implements Animation.AnimationListener {
    final FadeOutRunnable fadeTask;

    FadeOutListener(FadeOutRunnable fadeTask) {
        this.fadeTask = fadeTask;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.fadeTask.frameListener.activity.findViewById(R.id.overlay).requestLayout();
        this.fadeTask.frameListener.activity.findViewById(R.id.overlay).invalidate();
        if(!this.fadeTask.frameListener.activity.menuDisabled) {
            this.fadeTask.frameListener.activity.showMenu();
        }

    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
