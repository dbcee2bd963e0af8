package us.renlavex.tasker.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {
    /**
     * Shakes the view sideways for the given duration in milliseconds, to point at a field that
     * needs the user's attention.
     */
    public static void shakeAnimationView(Context context, View view, int duration) {
        if (view == null) {
            return;
        }

        // The shake moves 8 dp out. For example, at density 2.0 that is 16 px.
        float offset = ViewUtils.convertDPtoPixel(context, 8);
        TranslateAnimation shake = new TranslateAnimation(0, offset, 0, 0);
        shake.setDuration(duration);
        // Four back-and-forth cycles fit in the duration, ending at rest. For example, 400 ms
        // gives 100 ms per cycle.
        shake.setInterpolator(new CycleInterpolator(4));
        view.startAnimation(shake);
    }
}
