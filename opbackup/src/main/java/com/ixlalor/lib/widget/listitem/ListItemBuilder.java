/*
 * Builds list-row views whose children (icon, primary and secondary text, stamp, action button)
 * are chosen by boolean flags set on the builder. The inner view reads the enclosing builder's
 * flags once, in its constructor, so changing flags after build() only affects rows built later.
 * onMeasure gives the icon and action button their fixed sizes, fits the stamp and texts into the
 * remaining width, and stores the leftover height in contentHeight. layoutChildren then splits
 * that leftover to place the text block vertically and positions each child by hand.
 */
package com.ixlalor.lib.widget.listitem;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.lib.R;

public final class ListItemBuilder {

    private static final String TAG = "OPListitem";
    private static final boolean DEBUG = false;
    private Context context = null;

    private boolean hasIcon = false;
    private boolean hasPrimaryText = false;
    private boolean hasSecondaryText = false;
    private boolean hasStamp = false;
    private boolean hasActionButton = false;

    public ListItemBuilder(Context context) {
        this.context = context;
    }

    public ListItemBuilder setHasIcon(boolean enable) {
        this.hasIcon = enable;
        return this;
    }

    public ListItemBuilder setHasPrimaryText(boolean enable) {
        this.hasPrimaryText = enable;
        return this;
    }

    public ListItemBuilder setHasSecondaryText(boolean enable) {
        this.hasSecondaryText = enable;
        return this;
    }

    /**
     * Stamp and action button share the right edge, so enabling one disables the other. Disabling
     * one also enables the other: setHasStamp(false) turns the action button on.
     */
    public ListItemBuilder setHasStamp(boolean enable) {
        this.hasStamp = enable;
        this.hasActionButton = !enable;
        return this;
    }

    public ListItemBuilder setHasActionButton(boolean enable) {
        this.hasActionButton = enable;
        this.hasStamp = !enable;
        return this;
    }

    /**
     * Clears both right-edge flags together, which the two setters above cannot do once either has
     * been called.
     */
    public ListItemBuilder reset() {
        this.hasIcon = false;
        this.hasPrimaryText = false;
        this.hasSecondaryText = false;
        this.hasStamp = false;
        this.hasActionButton = false;
        return this;
    }

    /**
     * Each call creates a new view from the current flags, so one builder can produce many rows.
     * The height is a fixed 216 pixels with full parent width, and the params type is the one
     * AbsListView expects for adapter rows.
     */
    public OPListitem build() {
        ListItemView listitem = new ListItemView(this.context);
        listitem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 216));
        return listitem;
    }

    /**
     * A non-static inner class, so setupViews reads the enclosing builder's has* flags directly.
     */
    private class ListItemView extends OPListitem {
        private Context context = null;
        private Resources resources = null;
        private ImageView icon = null;
        private TextView primaryText = null;
        private TextView secondaryText = null;
        private TextView stamp = null;
        private ImageView actionButton = null;

        /**
         * Remain -1 unless the matching child is created; they are read only when that child is
         * non-null.
         */
        private int iconSize = -1;
        private int actionButtonSize = -1;
        private int margin = 0;
        /**
         * Height left after the texts are measured. Half of it sits above the primary text and
         * half below the secondary. Example: row 216, primary 60, secondary 40 gives 116, so
         * primary spans 58..118 and secondary spans 118..158.
         */
        private int contentHeight = 0;

        public ListItemView(Context context) {
            super(context);
            this.context = context;
            this.setupViews();
        }

        private void setupViews() {
            // With a null context no children are created and every getter returns null.
            if (this.context == null) {
                return;
            }

            this.resources = this.context.getResources();

            // One margin separates neighbouring children and the outer edges.
            this.margin = this.resources.getDimensionPixelOffset(R.dimen.margin_m1);

            if (hasIcon) {
                this.icon = new ImageView(this.context);
                this.iconSize = this.resources.getDimensionPixelOffset(R.dimen.listitem_icon_size);
                this.icon.setLayoutParams(new ViewGroup.LayoutParams(this.iconSize, this.iconSize));
                this.addView(this.icon);
            }

            if (hasPrimaryText) {
                this.primaryText = new TextView(this.context, null, 0, R.style.listitem_primary_text_font);
                this.primaryText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                this.addView(this.primaryText);
            }

            if (hasSecondaryText) {
                this.secondaryText = new TextView(this.context, null, 0, R.style.listitem_secondary_text_font);
                this.secondaryText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                this.addView(this.secondaryText);
            }

            if (hasStamp) {
                this.stamp = new TextView(this.context, null, 0, R.style.listitem_stamp_font);
                this.stamp.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                this.addView(this.stamp);
            }

            if (hasActionButton) {
                this.actionButton = new ImageView(this.context);
                this.actionButtonSize = this.resources
                        .getDimensionPixelOffset(R.dimen.listitem_actionbutton_size);
                this.actionButton.setLayoutParams(new ViewGroup.LayoutParams(this.actionButtonSize,
                        this.actionButtonSize));
                this.addView(this.actionButton);
            }

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            // The width budget starts at the full spec size. Each child below subtracts its own
            // width plus one margin, so later children only get what is left.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            if (this.icon != null) {
                this.icon.measure(
                        MeasureSpec.makeMeasureSpec(this.iconSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(this.iconSize, MeasureSpec.EXACTLY));

                // The icon and the action button always take their dimension-resource size,
                // whatever width is available.
                width -= this.iconSize;
                width -= this.margin;
            }

            if (this.actionButton != null) {
                this.actionButton.measure(
                        MeasureSpec.makeMeasureSpec(this.actionButtonSize,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(this.actionButtonSize,
                                MeasureSpec.EXACTLY));

                width -= this.actionButtonSize;
                width -= this.margin;
            }

            // Measured before the texts so its actual width can be taken out of the text budget.
            if(this.stamp != null){
                this.stamp.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                width -= this.stamp.getMeasuredWidth();
                width -= this.margin;
            }
            if (this.primaryText != null) {
                // Example: width 1080, icon 96, margin 32 leaves 952. A stamp of 150 leaves 770,
                // so the primary text may use at most 770 - 64 = 706.
                this.primaryText.measure(
                        MeasureSpec.makeMeasureSpec(width - this.margin * 2, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

                // Because the text is measured AT_MOST the remaining height, the remainder stays
                // non-negative for text that honours the spec.
                height -= this.primaryText.getMeasuredHeight();
            }

            // Continuing the example, the secondary text may use 770 + 150 - 64 = 856 pixels.
            if (this.secondaryText != null) {
                // The secondary line may run below the stamp, so it gets the stamp's width back
                int subTitleWidth = this.stamp != null ? width + this.stamp.getMeasuredWidth() : width;

                this.secondaryText.measure(
                        MeasureSpec.makeMeasureSpec(subTitleWidth - this.margin * 2, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

                height -= this.secondaryText.getMeasuredHeight();
            }

            this.contentHeight = height;

        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Children are laid out in the view's own coordinates, so the origin is 0,0.
            this.layoutChildren(0, 0, right - left, bottom - top);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
        }

        private void layoutChildren(int left, int top, int right, int bottom) {
            int height = bottom - top;
            if (this.icon != null) {
                // The icon sits one margin in from the left edge and is centred vertically;
                // integer division puts an odd spare pixel below it.
                final int l = left + this.margin;
                final int t = (height - this.iconSize) / 2;
                final int r = l + this.iconSize;
                // Texts are placed to the right of the icon
                left = r;
                final int b = t + this.iconSize;
                this.icon.layout(l, t, r, b);
            }

            if (this.actionButton != null) {
                // Pinned one margin from the right edge. The texts do not check against it; they
                // rely on the width budget from onMeasure to keep clear.
                final int r = right - this.margin;
                final int l = r - this.actionButtonSize;
                final int t = (height - this.actionButtonSize) / 2;
                final int b = t + this.actionButtonSize;
                this.actionButton.layout(l, t, r, b);
            }

            if (this.secondaryText != null) {
                final int l, t, r, b;
                // The secondary text is anchored by its bottom edge. With no primary text,
                // contentHeight is height minus its own height, so it ends up centred in the row.
                b = height - this.contentHeight / 2;
                t = b - this.secondaryText.getMeasuredHeight();
                // Both texts share this left edge: one margin past the icon, or past the row edge
                // when there is no icon.
                l = left + this.margin;
                r = l + this.secondaryText.getMeasuredWidth();
                this.secondaryText.layout(l, t, r, b);
            }

            if (this.primaryText != null) {
                final int l, t, r, b;
                l = left + this.margin;
                r = l + this.primaryText.getMeasuredWidth();
                // The primary text is anchored by its top edge. When it is the only text it is
                // centred, just as the secondary text is in the line above.
                t = this.contentHeight / 2;
                b = t + this.primaryText.getMeasuredHeight();
                this.primaryText.layout(l, t, r, b);
            }

            if (this.stamp != null) {
                final int l, t, r, b;
                r = right - this.margin;
                l = r - this.stamp.getMeasuredWidth();
                // With two lines the stamp is centred on the primary line. With one line it is
                // centred in the whole row.
                if (this.secondaryText != null && this.primaryText != null) {
                    // Example: contentHeight 116, primary 60, stamp 30 gives a top of 58 + 15 =
                    // 73, centring the stamp within the primary line at 58..118.
                    t = this.contentHeight / 2 + (this.primaryText.getMeasuredHeight() - this.stamp.getMeasuredHeight()) / 2;
                } else {
                    t = (height - this.stamp.getMeasuredHeight()) / 2;
                }
                b = t + (this.stamp.getMeasuredHeight());
                this.stamp.layout(l, t, r, b);
            }

        }

        /**
         * Each getter returns null for a part that was not enabled on the builder when this row
         * was built.
         */
        @Override
        public TextView getPrimaryText() {
            return this.primaryText;
        }

        @Override
        public TextView getSecondaryText() {
            return this.secondaryText;
        }

        @Override
        public TextView getStamp() {
            return this.stamp;
        }

        @Override
        public ImageView getIcon() {
            return this.icon;
        }

        @Override
        public ImageView getActionButton() {
            return this.actionButton;
        }
    }

}
