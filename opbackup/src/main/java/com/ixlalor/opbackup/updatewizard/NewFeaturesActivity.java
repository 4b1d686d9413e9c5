/*
 * Shows the new-feature pages as an auto-scrolling banner, driven by UpdateWizardPresenter through
 * the UpdateWizardContract.ViewActions callbacks. onCreate builds the presenter with
 * setFromWizard(false), and initViews then asks it to load data for the current OTA id. The
 * presenter hands pages back one at a time through addPage and shows or hides the finish button.
 * Jump info and action text from the presenter are not used here.
 */
package com.ixlalor.opbackup.updatewizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.base.BaseActivity;
import com.ixlalor.opbackup.updatewizard.entity.JumpInfo;
import com.ixlalor.opbackup.updatewizard.widget.BannerPage;
import com.ixlalor.opbackup.updatewizard.widget.OPBanners;

import java.util.ArrayList;
import java.util.List;

public class NewFeaturesActivity extends BaseActivity implements UpdateWizardContract.ViewActions {

    private UpdateWizardPresenter mPresenter;
    private OPBanners mBanners;
    private OPButton mFinishButton;
    private List<BannerPage> mBannerViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_wizard);
        // The presenter must exist before initViews, which calls loadData on it.
        mPresenter = new UpdateWizardPresenter(this, this);
        mPresenter.setFromWizard(false);
        initViews();
    }

    @Override
    public void addPage(BannerPage banner) {
        // Each page is appended and the whole list is handed to the banner again, which restarts
        // auto-scroll with zero delay; the presenter is re-set as the scroll listener each time.
        mBannerViews.add(banner);
        mBanners.setBannersScrollListener(mPresenter);
        mBanners.setViews(mBannerViews, false);
        mBanners.startAutoScroll(0L);
    }

    @Override
    public void showJumpInfo(JumpInfo jumpInfo) {

    }

    @Override
    public void setActionText(String action) {

    }

    private void initViews() {
        mBanners = findViewById(R.id.opbanner);
        mFinishButton = findViewById(R.id.btn_finish);
        // The page list is emptied before loading, so only pages from this load are shown.
        mBannerViews.clear();
        mPresenter.loadData(UpdateWizardUtils.getCurrentOtaId());
    }

    @Override
    protected boolean isLightStatusBarSupported() {
        return false;
    }

    @Override
    public void showFinishButton() {
        mFinishButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFinishButton() {
        mFinishButton.setVisibility(View.GONE);
    }

    public static void launch(Context fromContext, View toAnimateView) {
        Intent intent = new Intent(fromContext, NewFeaturesActivity.class);
        // Same zero-size scale-up origin as the download screen, but the calling activity is left
        // to finish itself.
        if (toAnimateView != null) {
            int left = 0;
            int top = 0;
            int width = 0;
            int height = 0;

            ActivityOptionsCompat compat = ActivityOptionsCompat.makeScaleUpAnimation(toAnimateView,
                    left, top, width, height);
            fromContext.startActivity(intent, compat.toBundle());
        } else {
            fromContext.startActivity(intent);
        }
    }
}
