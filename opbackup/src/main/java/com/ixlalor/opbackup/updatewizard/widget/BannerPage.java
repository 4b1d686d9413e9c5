/*
 * Base for one page shown inside the banner pager. It inflates the page layout, holds the title,
 * description and image views that subclasses assign, and exposes hooks that the pager calls as
 * pages come and go. Setters push text and a decoded image file into those views. refresh only
 * re-runs onShow.
 */
package com.ixlalor.opbackup.updatewizard.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class BannerPage {
    /**
     * Not assigned in this class, so setTitle, setDesc, setTitleAndDesc and setImageFile need a
     * subclass to set these first.
     */
    protected ImageView imageView;
    protected TextView titleView;
    protected TextView descView;

    protected View contentView;
    protected Context context;
    protected int titleOffsetY;
    protected int descOffsetY;
    protected int imageOffsetY;
    protected int contentOffsetY;
    protected int showDuration = 2000;
    protected int moveDuration = 1850;
    protected int hideDuration = 1700;
    protected int fadeDuration = 150;
    protected PathInterpolator interpolator;

    /**
     * PathInterpolator exists only from API 21, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BannerPage(Context context, int contentViewId) {
        this.context = context;
        // onInit runs before the layout is inflated, so an override cannot yet use contentView
        // here.
        onInit();
        // Inflated without a parent; OPBanners adds this view into its pager later.
        contentView = LayoutInflater.from(context).inflate(contentViewId, null);
        interpolator = new PathInterpolator(0.4f, 0, 0.2f, 1f);
    }

    public interface BannerActionListener {
        void onViewReady(View view);
        void onShow();
        void onDismiss();
    }

    protected BannerActionListener listener;

    /**
     * Empty hooks for subclasses to override; OPBanners calls onShow, refresh and onHide when
     * pages change.
     */
    public void onInit() {

    }

    public void setListener(BannerActionListener listener) {
        this.listener = listener;
    }

    public void onShow() {

    }

    public void onHide() {

    }

    public void onDestroy() {

    }

    public View getContentView() {
        return contentView;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setDesc(String desc) {
        descView.setText(desc);
    }

    /**
     * For a null, missing or non-regular file, it logs an error and returns, leaving the current
     * image. If decodeFile cannot decode the file it returns null, and the image view is cleared.
     */
    public void setImageFile(File file) {
        if (file == null) {
            Log.e(getClass().getSimpleName(), "setImageSrc fail, file is null");
            return;
        }
        if (!file.exists() || !file.isFile()) {
            Log.e(getClass().getSimpleName(), "setImageSrc fail, file not exist");
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        imageView.setImageBitmap(bitmap);
    }

    public void setTitleAndDesc(String title, String desc) {
        titleView.setText(title);
        descView.setText(desc);
    }

    /**
     * OPBanners calls this on the page being left, just before onHide.
     */
    public void refresh() {
        onShow();
    }
}
