/*
 * Describes one extra view animation for ActivityTransitions: end values for translation, scale
 * and alpha, plus duration, interpolator and layer type. prepareSharedViews reads these through
 * the getters and animates to them as absolute targets, not as offsets from the view's current
 * state. The setters return this, so a transition can be built in one chained expression.
 */
package com.ixlalor.lib.transition;

import android.animation.TimeInterpolator;
import android.view.View;

import com.ixlalor.lib.util.AnimUtils;

public class ViewTransition {

  /**
   * Stays 0 unless setLayerType is called; 0 equals View.LAYER_TYPE_NONE. The value is handed to
   * AnimUtils.applyLayerType before the animation starts.
   */
  public int layerType;
  public float translationX;
  public float translationY;
  public float scaleX;
  public float scaleY;
  public float alpha;
  /**
   * Milliseconds. This is separate from the duration passed to ActivityTransitions, so a shared
   * view may end earlier or later than the tracked views.
   */
  public int duration;
  public TimeInterpolator interpolator;
  public View view;

  public ViewTransition(View view, float translationX, float translationY, float scaleX, float scaleY, float alpha, int duration, TimeInterpolator interpolator) {
    this.view = view;
    this.translationX = translationX;
    this.translationY = translationY;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.alpha = alpha;
    this.duration = duration;
    this.interpolator = interpolator;
  }

  public ViewTransition setLayerType(int layerType) {
    this.layerType = layerType;
    return this;
  }

  public int getDuration() {
    return duration;
  }

  public ViewTransition setDuration(int duration) {
    this.duration = duration;
    return this;
  }

  public TimeInterpolator getInterpolator() {
    return interpolator;
  }

  public ViewTransition setInterpolator(TimeInterpolator interpolator) {
    this.interpolator = interpolator;
    return this;
  }

  public float getTranslationX() {
    return translationX;
  }

  public ViewTransition setTranslationX(float translationX) {
    this.translationX = translationX;
    return this;
  }

  public float getTranslationY() {
    return translationY;
  }

  public ViewTransition setTranslationY(float translationY) {
    this.translationY = translationY;
    return this;
  }

  public float getScaleX() {
    return scaleX;
  }

  public ViewTransition setScaleX(float scaleX) {
    this.scaleX = scaleX;
    return this;
  }

  public float getScaleY() {
    return scaleY;
  }

  public ViewTransition setScaleY(float scaleY) {
    this.scaleY = scaleY;
    return this;
  }

  public float getAlpha() {
    return alpha;
  }

  public ViewTransition setAlpha(float alpha) {
    this.alpha = alpha;
    return this;
  }

  public int getLayerType() {
    return layerType;
  }

  public View getView() {
    return view;
  }

  public ViewTransition setView(View view) {
    this.view = view;
    return this;
  }

  public static ViewTransition create(View view, float translationX, float translationY, float scaleX, float scaleY, float alpha, int duration, TimeInterpolator interpolator) {
    return new ViewTransition(view, translationX, translationY, scaleX, scaleY, alpha, duration, interpolator);
  }

  /**
   * Uses AnimUtils.DEFAULT_INTERPOLATOR in place of an interpolator argument.
   */
  public static ViewTransition create(View view, float translationX, float translationY, float scaleX, float scaleY, float alpha, int duration) {
    return new ViewTransition(view, translationX, translationY, scaleX, scaleY, alpha, duration, AnimUtils.DEFAULT_INTERPOLATOR);
  }

  public static ViewTransition create(View view, float translationX, float translationY, float scaleX, float scaleY, float alpha) {
    // default duration 375
    return new ViewTransition(view, translationX, translationY, scaleX, scaleY, alpha, 375, AnimUtils.DEFAULT_INTERPOLATOR);
  }
}
