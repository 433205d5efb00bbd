/*
 * Shows and hides views through slide and fade animations from ViewAnimations, and keeps each
 * view's visibility flag in step with them. Each method first compares the current visibility with
 * VISIBLE and does nothing when the view is already in the target state, so INVISIBLE counts as
 * hidden. Hiding sets GONE only when the animator reports its end, while showing sets VISIBLE as
 * the animation starts. An optional VisibilityListener is told of each change, and a null listener
 * is skipped.
 */
package app.util;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.view.View;

public class ViewAnimUtil {

    /**
     * Animate hiding of a view
     */
    public static void hideAnimated(final View view, int duration, final VisibilityListener listener) {
        // Visibility stays VISIBLE until the end callback, so a second call during the slide
        // passes this check and starts another animation.
        if (view.getVisibility() == View.VISIBLE) {
            ViewAnimations.slideOutDown(view, duration, new AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Set to GONE only after the slide finishes, so the view keeps its layout
                    // space while it moves.
                    view.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onHide(view);
                    }

                }

                // A cancelled animation leaves the view VISIBLE and skips onHide.
                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
    }

    /**
     * Set visibility with animation; a duration of -1 means 500 ms
     */
    public static void setVisibleAnimated(boolean visible, final View view, int duration, final VisibilityListener listener) {
        // Any other value, including 0, is used unchanged.
        final int _duration = duration == -1 ? 500 : duration;
        if (visible) {
            // INVISIBLE and GONE both count as hidden here.
            if (view.getVisibility() != View.VISIBLE) {
                ViewAnimations.slideInUp(view, _duration, new AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Made visible as the slide starts so it can be seen moving in.
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Set again at the end, so the view ends up VISIBLE even if something
                        // changed it during the slide.
                        view.setVisibility(View.VISIBLE);
                        if (listener != null) {
                            listener.onShow(view);
                        }

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            }
        } else {
            if (view.getVisibility() == View.VISIBLE) {
                // The same hide sequence as hideAnimated, using the resolved duration.
                ViewAnimations.slideOutDown(view, _duration, new AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                        if (listener != null) {
                            listener.onHide(view);
                        }

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            }
        }
    }

    /**
     * Shows or hides the view, always with the default duration.
     */
    public static void setVisibleDefaultDuration(boolean visible, final View view, final VisibilityListener listener) {
        // -1 selects 500 ms in setVisibleAnimated.
        setVisibleAnimated(visible, view, -1, listener);
    }

    /**
     * Fade out and in
     */
    public static void fadeOutAndIn(final View incoming, final View outgoing, final VisibilityListener listener) {
        // Only the outgoing view's state gates this, so incoming fades in even if it is already
        // VISIBLE. Both 300 ms fades start one after the other, so they overlap into a cross-fade.
        if (outgoing.getVisibility() == View.VISIBLE) {
            ViewAnimations.fadeOut(outgoing, 300, new AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Outgoing becomes GONE only when its fade-out ends.
                    outgoing.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onHide(outgoing);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            ViewAnimations.fadeIn(incoming, 300, new AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // onShow fires when the fade-in starts, not when it ends as in showFadeIn.
                    incoming.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onShow(incoming);
                    }

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
    }

    /**
     * Fade out and in
     */
    public static void crossFadeSwap(final View outgoing, final View incoming, final VisibilityListener listener) {
        // Runs the same pair of fades as fadeOutAndIn, but with the parameters in the order
        // outgoing then incoming, and gated on incoming being hidden. Outgoing fades out even if
        // it is already hidden.
        if (incoming.getVisibility() != View.VISIBLE) {
            ViewAnimations.fadeIn(incoming, 300, new AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    incoming.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onShow(incoming);
                    }

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            // Started right after the fade-in, so both fades run together.
            ViewAnimations.fadeOut(outgoing, 300, new AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Outgoing is removed from layout only after its fade completes.
                    outgoing.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onHide(outgoing);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
    }

    /**
     * Animate hiding of a view (fade out)
     */
    public static void hideFadeOut(final View view, int duration, final VisibilityListener listener) {
        // The duration is taken as given; -1 is not mapped to a default here.
        if (view.getVisibility() == View.VISIBLE) {
            ViewAnimations.fadeOut(view, duration, new AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Set to GONE after the fade, so the view keeps its space until it is fully
                    // faded out.
                    view.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onHide(view);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
    }

    /**
     * Animate showing of a view (fade in)
     */
    public static void showFadeIn(final View view, int duration, final VisibilityListener listener) {
        if (view.getVisibility() != View.VISIBLE) {
            ViewAnimations.fadeIn(view, duration, new AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible from the first frame so the fade can be seen; onShow waits for
                    // the end.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null) {
                        listener.onShow(view);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
    }

    /**
     * Animate showing of a view (slide in)
     */
    public static void showSlideIn(final View view, int duration, final VisibilityListener listener) {
        if (view.getVisibility() != View.VISIBLE) {
            // The same flow as showFadeIn, with a slide in place of the fade.
            ViewAnimations.slideInUp(view, duration, new AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null) {
                        listener.onShow(view);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
    }

    /**
     * Callbacks receive the view whose visibility changed.
     */
    public interface VisibilityListener {
        public void onShow(View view);

        public void onHide(View view);
    }

}
