/*
 * Compound view that inflates R.layout.rich_textview into itself and shows a small tip image next
 * to a text; setText forwards to the inner TextView.
 */
package com.ixlalor.opbackup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RichTextView extends LinearLayout {

    private TextView textView;
    private ImageView tipImage;

    /**
     * Inflates nothing, so textView and tipImage are only set when the view is built with
     * attributes, as XML inflation does.
     */
    public RichTextView(Context context) {
        super(context);
    }

    public RichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.rich_textview, this);

        tipImage = findViewById(R.id.tip_image);
        textView = findViewById(R.id.text);

        // Size the tip image and offset it by half a text line
        LayoutParams params = new LayoutParams(12, 12);
        // The 12 by 12 size is in pixels; with a 40 px line height the image gets a 20 px top
        // margin.
        params.setMargins(0, (int)(textView.getLineHeight() * 0.5), 0, 0);
        tipImage.setLayoutParams(params);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
