/*
 * Builds a centred vertical stack of one ImageView over one TextView in the constructor; the
 * setters only forward a string or drawable to those two children, so the placeholder shows
 * whatever was set last.
 */
package com.ixlalor.lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Empty-page placeholder: an image above a line of text, centred in the view.
 */
public class OPEmptyPageView extends LinearLayout {

    private final ImageView emptyImageView;
    private final TextView emptyTextView;

    public OPEmptyPageView(Context context) {
        this(context, null);
    }

    public OPEmptyPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Both children are created in code rather than inflated, which is why the fields can be
        // final; each wraps its content, so the parent's centre gravity places them.
        emptyImageView = new ImageView(context);
        emptyTextView = new TextView(context);
        emptyTextView.setGravity(Gravity.CENTER);
        addView(emptyImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(emptyTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setEmptyText(String text) {
        emptyTextView.setText(text);
    }

    public TextView getEmptyTextView() {
        return emptyTextView;
    }

    public void setEmptyDrawable(Drawable drawable) {
        emptyImageView.setImageDrawable(drawable);
    }
}
