/*
 * Plays shared-element style transitions between two activities by hand. The caller records the
 * screen bounds of chosen views in TransitionOptions. startWithTransition puts them into the
 * intent under EXTRA_KEY as ViewPosition items and turns off the window animation. In the started
 * activity, exitTransition moves each view with a matching id from the recorded bounds into its
 * laid-out place, and finishWithTransition animates them back before finishing. Views given as
 * ViewTransition are animated alongside, toward their own target values.
 */
package com.ixlalor.lib.transition;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ixlalor.lib.util.AnimUtils;

import java.util.ArrayList;

public class ActivityTransitions {

  /**
   * Intent extra holding the ArrayList of ViewPosition. Views are matched by id, so both layouts
   * must use the same ids for the animated views.
   */
  public static final String EXTRA_KEY = "activity_transition_options";

  /**
   * Milliseconds, used by the overloads that take no duration.
   */
  public static final long DEFAULT_DURATION = 800;

  /**
   * captureLocations must run before getPositions is read. Starting is followed by
   * overridePendingTransition(0, 0), so only these view animations are visible.
   */
  public static void startWithTransition(Intent intent, TransitionOptions transitionOptions) {
    transitionOptions.captureLocations();
    intent.putParcelableArrayListExtra(EXTRA_KEY, transitionOptions.getPositions());
    Activity activity = transitionOptions.getActivity();
    activity.startActivity(intent);
    activity.overridePendingTransition(0, 0);
  }

  public static void startWithTransitionForResult(Intent intent, int requestCode, TransitionOptions transitionOptions) {
    transitionOptions.captureLocations();
    intent.putParcelableArrayListExtra(EXTRA_KEY, transitionOptions.getPositions());
    Activity activity = transitionOptions.getActivity();
    activity.startActivityForResult(intent, requestCode);
    activity.overridePendingTransition(0, 0);
  }

  /**
   * Reads the positions from this activity's own intent, so it works in the activity started by
   * startWithTransition. Without positions it does nothing.
   */
  public static void exitTransition(Activity activity, long duration, TimeInterpolator interpolator, Animator.AnimatorListener listener, ArrayList<ViewTransition> sharedViews) {
    ArrayList<ViewPosition> positions = activity.getIntent().getParcelableArrayListExtra(EXTRA_KEY);
    animateFromPositions(activity, positions, duration, interpolator, listener, sharedViews);
  }

  public static void exitTransition(Activity activity, long duration, Animator.AnimatorListener listener) {
    exitTransition(activity, duration, null, listener, null);
  }

  public static void exitTransition(Activity activity, TimeInterpolator interpolator, Animator.AnimatorListener listener) {
    exitTransition(activity, DEFAULT_DURATION, interpolator, listener, null);
  }

  public static void exitTransition(Activity activity, Animator.AnimatorListener listener) {
    exitTransition(activity, DEFAULT_DURATION, null, listener, null);
  }

  public static void exitTransition(Activity activity) {
    exitTransition(activity, DEFAULT_DURATION, null, null, null);
  }

  /**
   * Does the same lookup as exitTransition, but animates toward the recorded bounds and finishes
   * the activity; with no positions it finishes at once.
   */
  public static void finishWithTransition(Activity activity, long duration, TimeInterpolator interpolator, Animator.AnimatorListener listener, ArrayList<ViewTransition> sharedViews) {
    ArrayList<ViewPosition> positions = activity.getIntent().getParcelableArrayListExtra(EXTRA_KEY);
    animateBackToPositions(activity, positions, duration, interpolator, listener, sharedViews);
  }

  public static void finishWithTransition(Activity activity, TimeInterpolator interpolator) {
    finishWithTransition(activity, DEFAULT_DURATION, interpolator, null, null);
  }

  public static void finishWithTransition(Activity activity, long duration) {
    finishWithTransition(activity, duration, null, null, null);
  }

  public static void finishWithTransition(Activity activity) {
    finishWithTransition(activity, DEFAULT_DURATION, null, null, null);
  }

  /**
   * Animates each recorded view from its current bounds back to the recorded ones, then finishes
   * the activity after duration ms. Without recorded positions it finishes at once.
   */
  private static void animateBackToPositions(final Activity activity, ArrayList<ViewPosition> positions, final long duration, TimeInterpolator interpolator, Animator.AnimatorListener listener, ArrayList<ViewTransition> sharedViews) {

    if (positions == null || positions.size() == 0) {
      activity.finish();
      return;
    }

    prepareSharedViews(sharedViews);

    for (ViewPosition position : positions) {

      View view = activity.findViewById(position.viewId);

      if (view == null) {
        continue;
      }

      int[] viewLoc = new int[2];
      view.getLocationOnScreen(viewLoc);

      // With the pivot at 0,0, scaling keeps the top-left corner fixed, so the translation is just
      // the gap between the recorded corner and the current corner.
      view.setPivotX(0);
      view.setPivotY(0);

      // Example: recorded 100 by 50 at (20, 300), with the view now 400 by 200 at (0, 100), gives
      // a scale of 0.25 both ways and a translation of (20, 200). The same listener is attached to
      // each view's animation, so it gets one set of callbacks per view.
      view.animate()
              .scaleX(position.width / view.getWidth())
              .scaleY(position.height / view.getHeight())
              .translationX(position.x - viewLoc[0])
              .translationY(position.y - viewLoc[1])
              .setInterpolator(interpolator)
              .setDuration(duration)
              .setListener(listener)
              .withLayer()
      ;
    }

    // The finish is posted once, on the window, so it runs when the animations, which all share
    // one duration, end.
    View decorView = activity.getWindow().getDecorView();
    decorView.postDelayed(new Runnable() {
      @Override
      public void run() {
        activity.finish();
        // disable system animation
        activity.overridePendingTransition(0, 0);
      }
    }, duration);

  }

  /**
   * Views may not be laid out yet, so each one waits for its first pre-draw, when its size and
   * location are final. The listener removes itself so it runs only once. It then jumps the view
   * onto the recorded bounds and animates scale back to 1 and translation back to 0 before a frame
   * is drawn. Views whose id is not found are skipped.
   */
  private static void animateFromPositions(final Activity activity, ArrayList<ViewPosition> positions, final long duration, final TimeInterpolator interpolator, final Animator.AnimatorListener listener, ArrayList<ViewTransition> sharedViews) {

    if (positions == null || positions.size() == 0) {
      return;
    }

    prepareSharedViews(sharedViews);

    for (final ViewPosition position : positions) {

      final View view = activity.findViewById(position.viewId);

      if (view == null) {
        continue;
      }

      view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
          view.getViewTreeObserver().removeOnPreDrawListener(this);

          int[] viewLoc = new int[2];
          view.getLocationOnScreen(viewLoc);

          view.setPivotX(0);
          view.setPivotY(0);
          view.setScaleX(position.width / view.getWidth());
          view.setScaleY(position.height / view.getHeight());
          view.setTranslationX(position.x - viewLoc[0]);
          view.setTranslationY(position.y - viewLoc[1]);

          view.animate()
                  .scaleX(1f)
                  .scaleY(1f)
                  .translationX(0f)
                  .translationY(0f)
                  .setDuration(duration)
                  .setInterpolator(interpolator)
                  .setListener(listener)
                  .withLayer();
          return true;
        }
      });
    }
  }

  /**
   * Each ViewTransition waits for its view's next pre-draw, applies its layer type, then animates
   * alpha, translation and scale to its end values. It uses its own duration and interpolator, not
   * the duration given to the calling method.
   */
  private static void prepareSharedViews(ArrayList<ViewTransition> sharedViews) {
    if (sharedViews != null && sharedViews.size() > 0) {
      for (final ViewTransition transition : sharedViews) {
        final View view = transition.getView();
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
          view.getViewTreeObserver().removeOnPreDrawListener(this);
          AnimUtils.applyLayerType(view, transition.getLayerType());
          view.animate()
                  .alpha(transition.getAlpha())
                  .translationY(transition.getTranslationY())
                  .translationX(transition.getTranslationX())
                  .scaleX(transition.getScaleX())
                  .scaleY(transition.getScaleY())
                  .setDuration(transition.getDuration())
                  .setInterpolator(transition.getInterpolator())
                  .withLayer();
          return true;
        }
      });
      }
    }
  }
}
