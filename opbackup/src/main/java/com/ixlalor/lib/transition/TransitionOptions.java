/*
 * Holds the source activity through a weak reference, so the options do not keep it alive, along
 * with the views whose screen bounds captureLocations turns into ViewPosition records for
 * ActivityTransitions.
 */
package com.ixlalor.lib.transition;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TransitionOptions {

  private ArrayList<ViewPosition> positions;
  private WeakReference<Activity> activity;
  private View[] views;

  public TransitionOptions(Activity activity, View[] views) {
    this.activity = new WeakReference<Activity>(activity);
    this.views = views;
  }

  public static TransitionOptions of(Activity activity, View... views) {
    return new TransitionOptions(activity, views);
  }

  /**
   * getPositions stays null until this runs, and also when views is null. Each view adds its id,
   * screen x and y, and current width and height.
   */
  public void captureLocations() {
    if (views == null) {
      return;
    }

    positions = new ArrayList<>();

    for (View v : views) {
      int[] loc = new int[2];
      v.getLocationOnScreen(loc);
      positions.add(new ViewPosition(v.getId(), loc[0], loc[1], v.getWidth(), v.getHeight()));
    }
  }

  public Activity getActivity() {
    return activity.get();
  }

  public ArrayList<ViewPosition> getPositions() {
    return positions;
  }
}
