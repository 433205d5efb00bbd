/*
 * Wraps the YoYo animation library in one-call helpers: each method builds a fresh animation of
 * one technique with the given duration, optionally attaches an Animator listener, and starts it
 * on the view at once. The listener variants let callers react to the animation's lifecycle
 * callbacks.
 */
package app.util;

import android.animation.Animator;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class ViewAnimations {

    public static void shake(View view, int duration) {
        // Focus is requested before the shake so the view both gains focus and shakes.
        view.requestFocus();
        YoYo.with(Techniques.Shake)
                .duration(duration)
                .playOn(view);
    }

    public static void slideInUp(View view, int duration, Animator.AnimatorListener listener) {
        YoYo.with(Techniques.SlideInUp)
                .duration(duration)
                .withListener(listener)
                .playOn(view);
    }

    /**
     * zoomIn and the two-argument fadeIn play without a listener; use zoomInWithListener or the
     * three-argument fadeIn to react when the animation ends.
     */
    public static void zoomIn(View view, int duration) {
        YoYo.with(Techniques.ZoomIn)
                .duration(duration)
                .playOn(view);
    }

    public static void slideOutDown(View view, int duration, Animator.AnimatorListener listener) {
        YoYo.with(Techniques.SlideOutDown)
                .duration(duration)
                .withListener(listener)
                .playOn(view);
    }

    public static void zoomInWithListener(View view, int duration, Animator.AnimatorListener listener) {
        YoYo.with(Techniques.ZoomIn)
                .duration(duration)
                .withListener(listener)
                .playOn(view);
    }

    public static void zoomOutWithListener(View view, int duration, Animator.AnimatorListener listener) {
        YoYo.with(Techniques.ZoomOut)
                .duration(duration)
                .withListener(listener)
                .playOn(view);
    }

    public static void fadeIn(View view, int duration) {
        YoYo.with(Techniques.FadeIn)
                .duration(duration)
                .playOn(view);
    }

    public static void fadeIn(View view, int duration, Animator.AnimatorListener listener) {
        YoYo.with(Techniques.FadeIn)
                .duration(duration)
                .withListener(listener)
                .playOn(view);
    }

    public static void fadeOut(View view, int duration, Animator.AnimatorListener listener) {
        YoYo.with(Techniques.FadeOut)
                .duration(duration)
                .withListener(listener)
                .playOn(view);
    }

}
