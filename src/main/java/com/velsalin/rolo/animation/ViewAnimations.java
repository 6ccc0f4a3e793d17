/*
 * Provides static helpers that build and start property animations on views, mostly
 * translationX/translationY and alpha, plus two margin animations driven by a custom Animation.
 * Each ObjectAnimator-based helper collects its animators into a fresh AnimatorSet, plays them
 * together, attaches the optional listener so it hears about the whole set, and starts it at once.
 * The public static fields hold the shared timing and distance values. fadeBetween and
 * animateProperty also append their sets to activeAnimations.
 */
package com.velsalin.rolo.animation;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ViewAnimations {

    /**
     * Durations are in milliseconds; defaultDuration (250) drives the staggered fades,
     * animateProperty and both margin animations, and longDuration (1000) is what fadeInSlow
     * passes to fadeBetween.
     */
    public static int defaultDuration = 250;
    public static int mediumDuration = 500;
    public static int longDuration = 1000;
    /**
     * Each successive view's start delay grows by this amount; at 0 every view starts together,
     * while at 100 the third view would start after 200 ms.
     */
    public static int staggerDelay = 0;

    public static int tinyDistance = 25;
    /**
     * These are computed once when the class loads, giving 50 and 100, so changing tinyDistance
     * later leaves them unchanged.
     */
    public static int shortDistance = tinyDistance * 2;
    public static int smallDistance = tinyDistance * 4;

    public static int fadeOutDuration = 1000;

    /**
     * fadeBetween and animateProperty append each AnimatorSet they start here, giving other code a
     * handle on running fades and property animations.
     */
    public static ArrayList<AnimatorSet> activeAnimations = new ArrayList<AnimatorSet>();

    /**
     * Gives each of the two views one zero-duration translationX animator to the full screen width
     * and one 200 ms translationX animator back to 0, with translationY cleared, all started
     * together in one set.
     */
    public static void slideInFromRight(AnimatorListener listener, View show, View hide) {

        // Alpha is forced to 1 first so views left faded by an earlier fade helper are visible
        // during the slide.
        hide.setAlpha(1.0f);
        show.setAlpha(1.0f);

        AnimatorSet animator = new AnimatorSet();
        ArrayList<Animator> animations = new ArrayList<Animator>();

        // A positive screen-width offset in pixels places a view just past the right edge.
        final int offset = Utilities.getScreenWidthPx();
        final int speed = 0;
        final int delay = 0;

        final ObjectAnimator z0x = ObjectAnimator.ofFloat(show, "translationX", offset);
        z0x.setDuration(speed).setStartDelay(delay);
        final ObjectAnimator z0y = ObjectAnimator.ofFloat(hide, "translationX", offset);
        z0y.setDuration(speed).setStartDelay(delay);

        animations.add(z0x);
        animations.add(z0y);

        // Clears any vertical offset, such as those left by fadeOutAndSlide or
        // slideApartVertically, so the views line up horizontally.
        ObjectAnimator z1 = ObjectAnimator.ofFloat(show, "translationY", 0);
        z1.setDuration(speed).setStartDelay( delay );
        animations.add(z1);

        ObjectAnimator z2 = ObjectAnimator.ofFloat(hide, "translationY", 0);
        z2.setDuration(speed).setStartDelay(delay);
        animations.add( z2 );

        // Returns translationX to 0 over 200 ms, ending both views at their layout position.
        final ObjectAnimator z3x = ObjectAnimator.ofFloat(show, "translationX", 0);
        z3x.setDuration(200).setStartDelay(0);
        animations.add(z3x);
        final ObjectAnimator z3y = ObjectAnimator.ofFloat(hide, "translationX", 0);
        z3y.setDuration(200).setStartDelay(0);
        animations.add(z3y);

        // The listener is optional and is attached to the set, so its end callback fires once
        // after every animator in the set finishes.
        animator.playTogether(animations);
        if (listener != null) animator.addListener(listener);
        animator.start();
    }

    /**
     * Moves both views over 200 ms to minus the screen width, i.e. past the left edge, and leaves
     * them there; unlike slideInFromLeftReset it adds no animator back to 0.
     */
    public static void slideInFromLeft(AnimatorListener listener, View show, View hide) {

        hide.setAlpha(1.0f);
        show.setAlpha(1.0f);

        AnimatorSet animator = new AnimatorSet();
        ArrayList<Animator> animations = new ArrayList<Animator>();

        final int offset = -Utilities.getScreenWidthPx();
        final int speed = 200;
        final int delay = 0;

        final ObjectAnimator z0x = ObjectAnimator.ofFloat(show, "translationX", offset);
        z0x.setDuration(speed).setStartDelay(delay);
        final ObjectAnimator z0y = ObjectAnimator.ofFloat(hide, "translationX", offset);
        z0y.setDuration(speed).setStartDelay(delay);

        animations.add(z0x);
        animations.add(z0y);

        animator.playTogether(animations);
        if (listener != null) animator.addListener(listener);
        animator.start();
    }

    /**
     * Mirrors slideInFromRight with a negative offset: zero-duration moves to minus the screen
     * width, translationY reset to 0, and 200 ms animators back to translationX 0.
     */
    public static void slideInFromLeftReset(AnimatorListener listener, View show, View hide) {

        hide.setAlpha(1.0f);
        show.setAlpha(1.0f);

        AnimatorSet animator = new AnimatorSet();
        ArrayList<Animator> animations = new ArrayList<Animator>();

        final int offset = -Utilities.getScreenWidthPx();
        final int speed = 0;
        final int delay = 0;

        final ObjectAnimator z0x = ObjectAnimator.ofFloat(show, "translationX", offset);
        z0x.setDuration(speed).setStartDelay(delay);
        final ObjectAnimator z0y = ObjectAnimator.ofFloat(hide, "translationX", offset);
        z0y.setDuration(speed).setStartDelay(delay);
        animations.add(z0x);
        animations.add(z0y);

        ObjectAnimator y0 = ObjectAnimator.ofFloat(show, "translationY", 0);
        y0.setDuration(speed).setStartDelay( delay );
        animations.add(y0);

        ObjectAnimator y1 = ObjectAnimator.ofFloat(hide, "translationY", 0);
        y1.setDuration(speed).setStartDelay(delay);
        animations.add(y1);

        final ObjectAnimator z1x = ObjectAnimator.ofFloat(show, "translationX", 0);
        z1x.setDuration(200).setStartDelay(0);
        animations.add(z1x);

        final ObjectAnimator z1y = ObjectAnimator.ofFloat(hide, "translationX", 0);
        z1y.setDuration(200).setStartDelay(0);
        animations.add(z1y);

        animator.playTogether(animations);
        if (listener != null) animator.addListener(listener);
        animator.start();
    }


    /**
     * Both animators have zero duration, so the views jump straight to the offset; the cast
     * truncates it, so 12.7 becomes 12 pixels.
     */
    public static void slideHorizontally(AnimatorListener listener, View show, View hide, float offset) {

        AnimatorSet animator = new AnimatorSet();
        ArrayList<Animator> animations = new ArrayList<Animator>();

        final ObjectAnimator animator1 = ObjectAnimator.ofFloat(show, "translationX", (int) offset);
        animator1.setDuration(0).setStartDelay( 0L );
        final ObjectAnimator animator2 = ObjectAnimator.ofFloat(hide, "translationX", (int) offset);
        animator2.setDuration(0).setStartDelay(0L);
        animations.add(animator1);
        animations.add(animator2);

        animator.playTogether(animations);
        if (listener != null) animator.addListener(listener);
        animator.start();

    }

    /**
     * Both views fade from 1 to 0 over 300 ms while out moves up by 100 dp and in moves down by
     * 100 dp, all with no delay.
     */
    public static void fadeOutAndSlide(AnimatorListener listener, View out, View in) {

        AnimatorSet z = new AnimatorSet();
        ArrayList<Animator> anims = new ArrayList<Animator>();

        final int offset = Utilities.dpToPx(100);
        final int delay = 0;
        final int speed = 300;

        // Disappear
        ObjectAnimator y0 = ObjectAnimator.ofFloat(out, "alpha", 1, 0);
        y0.setDuration(speed).setStartDelay( delay );
        anims.add(y0);
        ObjectAnimator z0 = ObjectAnimator.ofFloat(out, "translationY", -offset);
        z0.setDuration(speed).setStartDelay(delay);
        anims.add(z0);

        ObjectAnimator y1 = ObjectAnimator.ofFloat(in, "alpha", 1, 0);
        y1.setDuration(speed).setStartDelay(delay);
        anims.add(y1);
        ObjectAnimator z1 = ObjectAnimator.ofFloat(in, "translationY", offset);
        z1.setDuration(speed).setStartDelay(delay);
        anims.add(z1);

        z.playTogether(anims);
        if (listener != null) z.addListener(listener);
        z.start();

    }

    /**
     * The view passed as up gets translationY +offset and the view passed as down gets -offset,
     * both over 300 ms.
     */
    public static void slideApartVertically(AnimatorListener listener, View up, View down) {

        AnimatorSet z = new AnimatorSet();
        ArrayList<Animator> anims = new ArrayList<Animator>();

        // 50 dp plus 4 dp, each converted to pixels separately before adding.
        final int offset = Utilities.dpToPx(50) + Utilities.dpToPx(4);
        final int delay = 0;
        final int speed = 300;

        final ObjectAnimator z1 = ObjectAnimator.ofFloat(up, "translationY", offset);
        z1.setDuration(speed).setStartDelay( delay );
        anims.add(z1);

        final ObjectAnimator z2 = ObjectAnimator.ofFloat(down, "translationY", -offset);
        z2.setDuration(speed).setStartDelay(delay);
        anims.add(z2);

        z.playTogether(anims);
        if (listener != null) z.addListener(listener);
        z.start();
    }


    public static void fadeInStaggered(AnimatorListener listener, View... views) {

        AnimatorSet z = new AnimatorSet();
        ArrayList<Animator> anims = new ArrayList<Animator>();

        // Hiding every view before any animator starts keeps later views invisible while they wait
        // out their stagger delay.
        for (View v : views) v.setAlpha(0.0f);

        int delay = 0;
        for (View v : views) {
            ObjectAnimator y = ObjectAnimator.ofFloat(v, "alpha", 0, 1);
            y.setDuration(defaultDuration).setStartDelay( delay );
            delay += staggerDelay;
            anims.add( y );
        }

        z.playTogether(anims);
        if (listener != null) z.addListener(listener);
        z.start();

    }

    /**
     * Fades every view from 0 to 1 over longDuration (1000 ms); the set is tracked in
     * activeAnimations through fadeBetween.
     */
    public static void fadeInSlow(AnimatorListener listener, View... views) {
        fadeBetween(false, longDuration, 0.0f, 1.0f, listener, views );
    }

    /**
     * Alpha is not preset here; each animator still starts from 1, so a view at 0.5 jumps to full
     * opacity before fading.
     */
    public static void fadeOutStaggered(AnimatorListener listener, View... views) {

        AnimatorSet z = new AnimatorSet();
        ArrayList<Animator> anims = new ArrayList<Animator>();

        int delay = 0;
        for (View v : views) {
            ObjectAnimator y = ObjectAnimator.ofFloat(v, "alpha", 1, 0);
            y.setDuration(defaultDuration).setStartDelay( delay );
            delay += staggerDelay;
            anims.add( y );
        }

        z.playTogether(anims);
        if (listener != null) z.addListener(listener);
        z.start();

    }

    /**
     * Forces the view opaque and fades it to 0 over a fixed 300 ms.
     */
    public static void fadeOut(AnimatorListener listener, View view1 ) {
        view1.setAlpha(1.0f);
        AnimatorSet z = new AnimatorSet();
        ArrayList<Animator> anims = new ArrayList<Animator>();
        ObjectAnimator y1 = ObjectAnimator.ofFloat( view1, "alpha", 1, 0);
        y1.setDuration(300).setStartDelay( 0 );
        anims.add(y1);
        z.playTogether(anims);
        if (listener != null) z.addListener(listener);
        z.start();
    }

    /**
     * Every view gets the same explicit start and end alpha, so each one jumps to start before
     * animating, and all run with no delay for the given duration.
     */
    public static void fadeBetween(boolean staggered, int duration, float start, float end, AnimatorListener listener, View... views) {

        AnimatorSet z = new AnimatorSet();
        ArrayList<Animator> anims = new ArrayList<Animator>();

        for (View v : views) {
            ObjectAnimator y = ObjectAnimator.ofFloat( v, "alpha", start, end );
            y.setDuration(duration).setStartDelay( 0 );
            anims.add( y );
        }

        if (listener != null) z.addListener(listener);
        z.playTogether(anims);
        activeAnimations.add(z);
        z.start();

    }

    /**
     * The name must be a float property with a setter on View, such as alpha or translationX; each
     * view animates from its current value to value over defaultDuration.
     */
    public static void animateProperty(String name, int value, View... views) {

        AnimatorSet z = new AnimatorSet();
        ArrayList<Animator> anims = new ArrayList<Animator>();

        for (View v : views) {
            ObjectAnimator y = ObjectAnimator.ofFloat( v, name, value);
            y.setDuration(defaultDuration).setStartDelay(0);
            anims.add( y );
        }

        z.playTogether(anims);
        activeAnimations.add(z);
        z.start();

    }

    /**
     * The cast requires the view's layout params to be RelativeLayout.LayoutParams, otherwise it
     * throws ClassCastException on the first frame.
     */
    public static void animateTopMargin(final View v, final int px) {
        Animation animation = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // The margin always grows from 0, not from its current value: with px 80 and
                // interpolatedTime 0.5 the top margin is 40.
                params.topMargin = (int) (px * interpolatedTime);
                v.setLayoutParams(params);
            }
        };
        animation.setDuration( defaultDuration );
        v.startAnimation(animation);
    }

    public static void animateBottomMargin(final View v, final int px) {
        Animation animation = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // Same scaling as the top margin: the bottom margin runs from 0 up to px.
                params.bottomMargin = (int) (px * interpolatedTime);
                v.setLayoutParams(params);
            }
        };
        animation.setDuration( defaultDuration );
        v.startAnimation(animation);
    }
}
