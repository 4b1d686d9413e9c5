/*
 * A Parcelable record of one view's id, screen position, size and alpha, carried in an intent
 * between activities by ActivityTransitions.
 */
package com.ixlalor.lib.transition;

import android.os.Parcel;
import android.os.Parcelable;

public class ViewPosition implements Parcelable {
  public int viewId;
  public float x;
  public float y;
  public float width;
  public float height;
  public float alpha;

  /**
   * Alpha defaults to 1, fully opaque.
   */
  public ViewPosition(int viewId, float x, float y, float width, float height) {
    this(viewId, x, y, width, height, 1f);
  }

  public ViewPosition(int viewId, float x, float y, float width, float height, float alpha) {
    this.viewId = viewId;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.alpha = alpha;
  }

  /**
   * 0 means the parcel holds no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order here must match the Parcel constructor below, which reads viewId, x, y, width,
   * height and alpha back in the same order.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.viewId);
    dest.writeFloat(this.x);
    dest.writeFloat(this.y);
    dest.writeFloat(this.width);
    dest.writeFloat(this.height);
    dest.writeFloat(this.alpha);
  }

  protected ViewPosition(Parcel in) {
    this.viewId = in.readInt();
    this.x = in.readFloat();
    this.y = in.readFloat();
    this.width = in.readFloat();
    this.height = in.readFloat();
    this.alpha = in.readFloat();
  }

  public static final Creator<ViewPosition> CREATOR = new Creator<ViewPosition>() {
    @Override
    public ViewPosition createFromParcel(Parcel source) {
      return new ViewPosition(source);
    }

    @Override
    public ViewPosition[] newArray(int size) {
      return new ViewPosition[size];
    }
  };
}
