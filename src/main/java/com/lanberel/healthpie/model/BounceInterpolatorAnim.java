/*
 * Animation interpolator that produces a damped oscillation settling at 1, plus a helper that
 * plays the bounce animation resource on a view using such an interpolator.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.lanberel.healthpie.R;

public class BounceInterpolatorAnim implements Interpolator {
    double mAmplitude = 1;
    double mFrequency = 10;
    public BounceInterpolatorAnim(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // Computes 1 - e^(-t/amplitude)*cos(frequency*t): at t=0 it returns 0, and a smaller
        // amplitude makes the swing die out faster; with amplitude 0.1 at t=1 the factor is e^-10,
        // so the result is nearly 1.
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }

    /**
     * Uses a fresh interpolator, not this instance's own amplitude and frequency.
     */
    public void BounceView(View view, Context context){
        Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.bounce);

        // Use bounce interpolator with amplitude 0.1 and frequency 40
        BounceInterpolatorAnim interpolator = new BounceInterpolatorAnim(0.1, 40);
        myAnim.setInterpolator(interpolator);

        view.startAnimation(myAnim);
    }
}
