/*
 * A dialog title TextView that, when its last line is ellipsized, switches to up to four lines at
 * the medium text size and measures again.
 */
package com.ixlalor.lib.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.ixlalor.resources.R;
import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DialogTitle extends TextView {
  public DialogTitle(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public DialogTitle(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DialogTitle(Context context) {
    super(context);
  }

  /**
   * Measures once, then checks whether the layout's last line is ellipsized. If it is, it allows
   * up to 4 lines, takes the size from the theme's medium text appearance and measures again, so
   * the new line count and size take effect. A resolved size of 0 means none was found, and the
   * current size is kept.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    Layout layout = getLayout();
    if (layout != null) {
      int line = layout.getLineCount();
      if (line > 0) {
        line -= 1;
        if (layout.getEllipsisCount(line) > 0) {
          // Adjust line count for long label.
          setSingleLine(false);
          setMaxLines(4);

          // Adjust text size for long label.
          TypedArray a = getContext().obtainStyledAttributes(null, R.styleable.OPTextAppearance,
                  android.R.attr.textAppearanceMedium, android.R.style.TextAppearance_Medium);
          int defaultTextSize = a.getDimensionPixelSize(R.styleable.OPTextAppearance_android_textSize, 0);
          if (defaultTextSize != 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
          }
          a.recycle();

          // Update the measurement
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
    }
  }
}
