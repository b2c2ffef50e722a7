// Stand-in for com.github.florent37:viewanimator, which the registry does not serve: chained property
// animations of alpha, scale and rotation, played together on the given views.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {
    private final View[] views;
    private final List<Animator> animators = new ArrayList<>();
    private long duration = 300;
    private long startDelay = 0;
    private AnimationListener.Start startListener;
    private AnimationListener.Stop stopListener;

    private ViewAnimator(View... views) {
        this.views = views;
    }

    public static ViewAnimator animate(View... views) {
        return new ViewAnimator(views);
    }

    private ViewAnimator property(String name, float... values) {
        for (View view : views) {
            animators.add(ObjectAnimator.ofFloat(view, name, values));
        }
        return this;
    }

    public ViewAnimator bounceIn() {
        property("alpha", 0f, 1f, 1f, 1f);
        property("scaleX", 0.3f, 1.05f, 0.9f, 1f);
        return property("scaleY", 0.3f, 1.05f, 0.9f, 1f);
    }

    public ViewAnimator bounceOut() {
        property("alpha", 1f, 1f, 1f, 0f);
        property("scaleX", 1f, 0.9f, 1.05f, 0.3f);
        return property("scaleY", 1f, 0.9f, 1.05f, 0.3f);
    }

    public ViewAnimator fadeIn() {
        return property("alpha", 0f, 1f);
    }

    public ViewAnimator fadeOut() {
        return property("alpha", 1f, 0f);
    }

    public ViewAnimator swing() {
        return property("rotation", 0f, 10f, -10f, 6f, -6f, 3f, -3f, 0f);
    }

    public ViewAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimator startDelay(long startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    public ViewAnimator onStart(AnimationListener.Start startListener) {
        this.startListener = startListener;
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public ViewAnimator start() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration);
        set.setStartDelay(startDelay);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startListener != null) startListener.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null) stopListener.onStop();
            }
        });
        set.start();
        return this;
    }
}
