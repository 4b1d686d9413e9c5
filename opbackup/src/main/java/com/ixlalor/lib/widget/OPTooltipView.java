/*
 * Draws a bubble-shaped tooltip: a rounded body filled with the translucent accent colour, plus a
 * triangular arrow on one side. An inflated title, message and two buttons sit inside the body.
 * setDirection picks the side and the arrow's offset along it, rebuilds the arrow path in
 * coordinates local to the arrow's anchor, and gives the content a margin equal to the arrow depth
 * on that side. onDraw moves the canvas to the anchor, draws the arrow, then paints the body over
 * the rest of the view. The text and button setters hide views whose text is empty.
 */
package com.ixlalor.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.res.R;

public class OPTooltipView extends LinearLayout {

    private static final float ARROW_RATIO = 0.87f;
    private Path path;
    private Paint paint;
    private int accentColor;
    private int radius;
    private RectF bodyRect = new RectF();
    private PorterDuffXfermode xfermode;
    /**
     * Depth of the arrow out from the body edge. The same amount is cut from the body rectangle
     * and reserved as a content margin.
     */
    private int arrowSize;
    /**
     * Length of the arrow's base along its edge. Half of it, using integer division, is used for
     * the centred arrow and the edge checks.
     */
    private int arrowWidth;
    /**
     * Fraction along the arrow's edge where the tip sits, kept within 0..1 by setDirection; 0.5 is
     * the middle.
     */
    private float arrowPosition = 0.5f;

    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;
    public static final int DIRECTION_TOP = 3;
    public static final int DIRECTION_BOTTOM = 4;
    private int direction = DIRECTION_TOP;

    private LinearLayout contentLayout;
    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;

    @Override
    protected void onDraw(Canvas canvas) {
        // Moves the origin to the arrow's anchor on the chosen edge. For bottom and right the
        // anchor is set back by arrowSize, so a path whose tip lies at arrowSize ends flush with
        // the view edge.
        canvas.save();
        if (DIRECTION_TOP == direction) {
            canvas.translate(getWidth() * arrowPosition, 0);
        } else if (DIRECTION_BOTTOM == direction) {
            canvas.translate(getWidth() * arrowPosition, getHeight() - arrowSize);
        } else if (DIRECTION_LEFT == direction) {
            canvas.translate(0, getHeight() * arrowPosition);
        } else if (DIRECTION_RIGHT == direction) {
            canvas.translate(getWidth() - arrowSize, getHeight() * arrowPosition);
        }
        canvas.drawPath(path, paint);
        canvas.restore();

        // SRC replaces the pixels beneath instead of blending with them. Where a snapped arrow
        // reaches radius pixels into the body, the overlap is not painted twice at alpha 221 and
        // does not come out darker.
        paint.setXfermode(xfermode);
        if (DIRECTION_TOP == direction) {
            // The body is the whole view minus an arrowSize strip on the arrow's side.
            bodyRect.set(0, arrowSize, getWidth(), getHeight());
        } else if (DIRECTION_BOTTOM == direction) {
            bodyRect.set(0, 0, getWidth(), getHeight() - arrowSize);
        } else if (DIRECTION_LEFT == direction) {
            bodyRect.set(arrowSize, 0, getWidth(), getHeight());
        } else if (DIRECTION_RIGHT == direction) {
            bodyRect.set(0, 0, getWidth() - arrowSize, getHeight());
        }
        canvas.drawRoundRect(bodyRect, radius, radius, paint);
        // Cleared so the next arrow draw blends normally.
        paint.setXfermode(null);
    }

    public OPTooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Views are looked up right after inflation because setDirection, called at the end of
        // this constructor, changes contentLayout's margins.
        LayoutInflater.from(context).inflate(R.layout.op_control_tooltip_view, this);
        initViews();

        // A LinearLayout skips onDraw unless this is cleared. The bubble is painted there, beneath
        // the children.
        setWillNotDraw(false);
        radius = getResources().getDimensionPixelSize(R.dimen.oneplus_contorl_radius_r12);
        arrowSize = getResources().getDimensionPixelSize(R.dimen.op_control_tooltip_height);
        arrowWidth = getResources().getDimensionPixelSize(R.dimen.op_control_tooltip_width);
        initPaint();
        // Width and height are still 0 here, so the edge checks in setDirection are skipped and
        // the arrow is set up centred on the top edge.
        setDirection(direction, 0.5f);
    }

    public void setTitle(CharSequence title) {
        // A null or empty title removes the title from layout.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
    }

    public void setMessage(CharSequence message) {
        // The message view is never hidden; an empty message leaves it shown with no text.
        messageView.setText(message);
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {

        if (!TextUtils.isEmpty(text)) {
            positiveButton.setVisibility(VISIBLE);
            positiveButton.setText(text);
        } else {
            positiveButton.setVisibility(GONE);
        }
        // The listener is set even when the button is hidden, and null clears a previous one.
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            negativeButton.setVisibility(VISIBLE);
            negativeButton.setText(text);
        } else {
            negativeButton.setVisibility(GONE);
        }
        negativeButton.setOnClickListener(listener);
    }

    public OPTooltipView(Context context) {
        this(context, null);
    }

    private void initViews() {
        contentLayout = findViewById(R.id.content);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        positiveButton = findViewById(R.id.button1);
        negativeButton = findViewById(R.id.button2);
    }

    private void initPaint() {
        // Draws into an offscreen software layer, so the SRC mode in onDraw replaces only this
        // view's own pixels, not what lies behind it.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        accentColor = getResources().getColor(R.color.oneplus_accent_color);
        paint.setColor(accentColor);
        // 221 of 255 leaves the fill slightly see-through.
        paint.setAlpha(221);
        paint.setAntiAlias(true);
    }

    public void setDirection(int direction, float arrowPosition) {
        this.direction = direction;
        this.arrowPosition = arrowPosition;
        // Positions outside 0..1 are clamped.
        if (this.arrowPosition > 1) {
            this.arrowPosition = 1;
        } else if (this.arrowPosition < 0) {
            this.arrowPosition = 0;
        }
        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        Point center = null;
        Point top = null;
        Point right = null;
        // Near an edge the arrow snaps to that edge so it does not overlap the rounded corner.
        if (DIRECTION_TOP == this.direction) {
            // With width 300, arrowWidth 20 and radius 12, a position of 0.95 gives 285 + 10 + 12
            // = 307 > 300, so the arrow snaps to the right end. A position of 0.05 gives 15 < 22
            // and snaps to the left end, while 0.5 stays centred.
            if (getWidth() != 0
                    && this.arrowPosition * getWidth() + arrowWidth / 2 + radius > getWidth()) {
                this.arrowPosition = 1;
                // Snapped right: a right triangle whose vertical side runs down the view's right
                // edge from the tip to radius pixels into the body, covering the rounded corner.
                center = new Point(0, 0);
                top = new Point(-arrowWidth, arrowSize);
                right = new Point(0, arrowSize + radius);
            } else if (getWidth() != 0
                    && this.arrowPosition * getWidth() < arrowWidth / 2 + radius) {
                this.arrowPosition = 0;
                center = new Point(0, 0);
                top = new Point(0, arrowSize + radius);
                right = new Point(arrowWidth, arrowSize);
            } else {
                // Centred: the tip is at the origin and a base of arrowWidth lies on the body edge
                // at depth arrowSize.
                center = new Point(0, 0);
                top = new Point(-arrowWidth / 2, arrowSize);
                right = new Point(arrowWidth / 2, arrowSize);
            }

            path.moveTo(center.x, center.y);
            path.lineTo(top.x, top.y);
            path.lineTo(right.x, right.y);
            path.lineTo(center.x, center.y);

        } else if (DIRECTION_BOTTOM == this.direction) {
            if (getWidth() != 0
                    && this.arrowPosition * getWidth() + arrowWidth / 2 + radius > getWidth()) {
                this.arrowPosition = 1;
                // Mirror of the top case. The tip is at y = arrowSize, which is the view's bottom
                // edge after onDraw's translate, and the base is at y = 0 on the body edge.
                center = new Point(0, arrowSize);
                top = new Point(-arrowWidth, 0);
                right = new Point(0, -radius);
            } else if (getWidth() != 0
                    && this.arrowPosition * getWidth() < arrowWidth / 2 + radius) {
                this.arrowPosition = 0;
                center = new Point(0, arrowSize);
                top = new Point(0, -radius);
                right = new Point(arrowWidth, 0);
            } else {
                center = new Point(0, arrowSize);
                top = new Point(-arrowWidth / 2, 0);
                right = new Point(arrowWidth / 2, 0);
            }

            path.moveTo(center.x, center.y);
            path.lineTo(top.x, top.y);
            path.lineTo(right.x, right.y);
            path.lineTo(center.x, center.y);

        } else if (DIRECTION_LEFT == this.direction) {
            // Same edge test as the top case, but measured along the height.
            if (getHeight() != 0
                    && this.arrowPosition * getHeight() + arrowWidth / 2 + radius > getHeight()) {
                this.arrowPosition = 1;
                center = new Point(0, 0);
                top = new Point(arrowSize + radius, 0);
                right = new Point(arrowSize, -arrowWidth);
            } else if (getHeight() != 0
                    && this.arrowPosition * getHeight() < arrowWidth / 2 + radius) {
                this.arrowPosition = 0;
                center = new Point(0, 0);
                top = new Point(arrowSize + radius, 0);
                right = new Point(arrowSize, arrowWidth);
            } else {
                center = new Point(0, 0);
                top = new Point(arrowSize, arrowWidth / 2);
                right = new Point(arrowSize, -arrowWidth / 2);
            }

            path.moveTo(center.x, center.y);
            path.lineTo(top.x, top.y);
            path.lineTo(right.x, right.y);
            path.lineTo(center.x, center.y);

        } else if (DIRECTION_RIGHT == this.direction) {
            if (getHeight() != 0
                    && this.arrowPosition * getHeight() + arrowWidth / 2 + radius > getHeight()) {
                this.arrowPosition = 1;
                // Snapped to the bottom end: one side runs along the view's bottom edge, from the
                // tip at x = arrowSize to radius pixels inside the body, hiding the rounded
                // corner.
                center = new Point(arrowSize, 0);
                top = new Point(-radius, 0);
                right = new Point(0, -arrowWidth);
            } else if (getHeight() != 0
                    && this.arrowPosition * getHeight() < arrowWidth / 2 + radius) {
                this.arrowPosition = 0;
                center = new Point(arrowSize, 0);
                top = new Point(-radius, 0);
                right = new Point(0, arrowWidth);
            } else {
                center = new Point(arrowSize, 0);
                top = new Point(0, -arrowWidth / 2);
                right = new Point(0, arrowWidth / 2);
            }

            path.moveTo(center.x, center.y);
            path.lineTo(top.x, top.y);
            path.lineTo(right.x, right.y);
            path.lineTo(center.x, center.y);

        }
        path.close();
        // The snapped arrowPosition stored above makes onDraw's translate land exactly on the view
        // edge. Margins and a redraw follow every call, since onDraw reads direction and
        // arrowPosition.
        updateContentMargins();
        invalidate();
    }

    private void updateContentMargins() {
        // The cast requires contentLayout's params to be LinearLayout params.
        LayoutParams layoutParams = (LayoutParams) contentLayout.getLayoutParams();
        // Only the arrow side gets a margin, equal to arrowSize, so the content stays over the
        // body. The other three margins are zeroed to clear a previous direction. An unknown
        // direction leaves all margins as they were.
        switch (direction) {
            case DIRECTION_LEFT:
                layoutParams.leftMargin = arrowSize;
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.bottomMargin = 0;
                break;

            case DIRECTION_RIGHT:
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = arrowSize;
                layoutParams.bottomMargin = 0;
                break;

            case DIRECTION_TOP:
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = arrowSize;
                layoutParams.rightMargin = 0;
                layoutParams.bottomMargin = 0;
                break;

            case DIRECTION_BOTTOM:
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.bottomMargin = arrowSize;
                break;
            default:
                break;
        }
        // Setting the params back requests a new layout with the changed margins.
        contentLayout.setLayoutParams(layoutParams);
    }
}
