/*
 * Checks whether update wizard content is available and downloads it, serving as the view for
 * DownloadUpdateWizardPresenter through the UpdateWizardView callbacks. onCreate asks the
 * presenter to check only when a network is available; otherwise it goes straight to the empty
 * state. The presenter answers with showWizardData, showNoWizardData or showCheckError. Both the
 * download button and the retry button start the download through the presenter. Progress, success
 * and failure then arrive as callbacks that switch among the loading spinner, the empty or
 * need-download root and the downloading layout. Success opens NewFeaturesActivity and closes this
 * screen, while failure leaves a retry button in place.
 */
package com.ixlalor.opbackup.updatewizard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.lib.app.AlertDialog;
import com.ixlalor.lib.widget.OPEmptyPageView;
import com.ixlalor.lib.widget.OPProgressBar;
import com.ixlalor.lib.widget.actionbar.Toolbar;
import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.base.BaseActivity;
import com.ixlalor.opbackup.contract.DownloadWizardPresenter;
import com.ixlalor.opbackup.contract.UpdateWizardView;
import com.ixlalor.opbackup.utils.AppTrackerUtil;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.DeviceInfoUtils;
import com.ixlalor.opbackup.utils.NetworkUtils;
import com.ixlalor.opbackup.utils.SystemUtils;

public class DownloadUpdateWizardActivity extends BaseActivity implements UpdateWizardView {

    private static final String TAG = "DownloadUpdateWizardActivity";
    private View mNeedDownloadLayout;
    private OPEmptyPageView mEmptyPageView;
    private View mEmptyRoot;
    private View mDownloadingLayout;
    private TextView mDownloadProgressText;
    private TextView mDownloadSizeText;
    private ProgressBar mDownloadProgressBar;
    private TextView mDownloadStateText;
    private OPButton mTryAgainButton;

    private TextView mOsVersionText;
    private OPProgressBar mLoadingProgressBar;
    private OPButton mDownloadButton;
    private DownloadWizardPresenter mPresenter;
    private Toolbar mToolbar;
    private NetworkUtils mNetworkUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_update_wizard);
        initToolbar();
        initViews();
        mNetworkUtils = new NetworkUtils(this);
        // mNetworkUtils is set before the presenter and before any click, because both click
        // listeners and onDownloadFailed read it.
        mPresenter = new DownloadUpdateWizardPresenter(this);

        // let's check if there is any wizard data by API
        if (mNetworkUtils.isNetworkAvailable()) {
            mPresenter.checkUpdateWizard();
            showLoading();
        } else {
            showNoWizardData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        mEmptyRoot = findViewById(R.id.layout_empty_root);
        mNeedDownloadLayout = findViewById(R.id.layout_show_need_download);
        mEmptyPageView = findViewById(R.id.layout_no_update);
        mDownloadingLayout = findViewById(R.id.downloading_layout);
        mDownloadProgressText = findViewById(R.id.tv_download_progress);
        mDownloadSizeText = findViewById(R.id.tv_download_size);
        mDownloadProgressBar = findViewById(R.id.progressBar_download);
        mLoadingProgressBar = findViewById(R.id.progressBar_loading);
        mDownloadButton = findViewById(R.id.btn_download_wizard);
        mDownloadStateText = findViewById(R.id.tv_download_state);
        mTryAgainButton = findViewById(R.id.btn_try_again);
        mOsVersionText = findViewById(R.id.tv_os_version);
        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides itself and resets the state text before restarting the download;
                // without a network it only shows the dialog and stays visible.
                if (mNetworkUtils.isNetworkAvailable()) {
                    mTryAgainButton.setVisibility(View.INVISIBLE);
                    mDownloadStateText.setText(R.string.notification_downloading);
                    mPresenter.startDownload();
                } else {
                    showNoNetworkDialog();
                }
            }
        });
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracking event is sent on every tap, including taps that end in the
                // no-network dialog.
                AppTrackerUtil.sendIntEvent("featur_dl", 1);
                if (mNetworkUtils.isNetworkAvailable()) {
                    // Switches to the downloading layout immediately instead of waiting for the
                    // first progress callback.
                    mEmptyRoot.setVisibility(View.GONE);
                    mDownloadingLayout.setVisibility(View.VISIBLE);
                    mPresenter.startDownload();
                } else {
                    showNoNetworkDialog();
                }
            }
        });
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setActionBar(mToolbar);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen through the activity transition, so a scale-up used to open it
                // can play in reverse.
                finishAfterTransition();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the presenter created in onCreate once the base class teardown has run.
        mPresenter.release();
    }

    private void showLoading() {
        // Shown while the check runs: only the spinner is visible, and both the root and the
        // downloading layout are hidden.
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        mEmptyRoot.setVisibility(View.GONE);
        mDownloadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void showWizardData() {
        Log.i(TAG, "has update wizard data");
        // Shows the need-download panel inside mEmptyRoot instead of the empty page, and fills in
        // the ROM version from DeviceInfoUtils.
        mLoadingProgressBar.setVisibility(View.GONE);
        mEmptyPageView.setVisibility(View.GONE);
        mDownloadingLayout.setVisibility(View.GONE);
        mEmptyRoot.setVisibility(View.VISIBLE);
        mNeedDownloadLayout.setVisibility(View.VISIBLE);
        mDownloadButton.setVisibility(View.VISIBLE);
        mOsVersionText.setText(DeviceInfoUtils.getRomVersion(this));
    }

    @Override
    public void showNoWizardData() {
        Log.i(TAG, "no update wizard data");
        mLoadingProgressBar.setVisibility(View.GONE);
        mDownloadingLayout.setVisibility(View.GONE);
        // Reuses mEmptyRoot for the empty page instead of the need-download panel; the
        // illustration follows isDarkStatusBar from the base class.
        mEmptyRoot.setVisibility(View.VISIBLE);
        mNeedDownloadLayout.setVisibility(View.GONE);
        mEmptyPageView.setVisibility(View.VISIBLE);
        mEmptyPageView.setEmptyText(getString(R.string.no_update_yet));
        mEmptyPageView.getEmptyTextView().setTextColor(getResources().getColor(R.color.text_color_primary));
        if (isDarkStatusBar) {
            mEmptyPageView.setEmptyDrawable(getDrawable(R.drawable.img_empty_dark));
        } else {
            mEmptyPageView.setEmptyDrawable(getDrawable(R.drawable.img_empty));
        }
    }

    @Override
    public void showCheckError() {
        Log.i(TAG, "check update wizard data error");
        showNoWizardData(); // here we show the same for simplicity
    }

    @Override
    public void onDownloadStarted() {

    }

    @Override
    public void onSizeReceived(long downloadSize) {

    }

    @Override
    public void showDownloadProgress(int progress, long totalSize, long downloadSize) {
        // Each update hides the spinner and root and brings in the downloading layout, so progress
        // is shown correctly even if it arrives while another panel is up.
        if (mLoadingProgressBar.getVisibility() == View.VISIBLE) {
            mLoadingProgressBar.setVisibility(View.GONE);
        }
        if (mEmptyRoot.getVisibility() == View.VISIBLE) {
            mEmptyRoot.setVisibility(View.GONE);
        }
        // only show downloading layout if it hasn't
        if (mDownloadingLayout.getVisibility() == View.GONE) {
            mDownloadingLayout.setVisibility(View.VISIBLE);
        }
        // The total size is the first format argument and the downloaded size the second. For
        // example, progress 42 sets the bar to 42 and the percent text to "42%".
        String sizeInfo = getString(R.string.str_download_progress_text,
                SystemUtils.formatSize(totalSize), SystemUtils.formatSize(downloadSize));
        mDownloadSizeText.setText(sizeInfo);
        mDownloadProgressText.setText(progress + "%");
        mDownloadProgressBar.setProgress(progress);
        // change ui in case we are retrying
        mDownloadStateText.setText(R.string.notification_downloading);
        mTryAgainButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDownloadSuccess() {
        Log.i(TAG, "Download Wizard Success");
        // mDownloadButton is passed as the origin of the scale-up animation, and this screen
        // finishes right after the launch.
        NewFeaturesActivity.launch(this, mDownloadButton);
        finish();
    }

    @Override
    public void onDownloadFailed() {
        Log.i(TAG, "Download Wizard fail");
        // any download failure should allow retry.
        AppTrackerUtil.sendIntEvent("feature_dl_fail", 1);
        mTryAgainButton.setVisibility(View.VISIBLE);
        // The message depends on connectivity at the moment of failure: an unknown-error text with
        // a network, a no-network text without one.
        if (mNetworkUtils.isNetworkAvailable()) {
            mDownloadStateText.setText(R.string.update_wizard_download_error_unknow);
        } else {
            mDownloadStateText.setText(R.string.download_fail_by_no_network);
        }
    }

    @Override
    public void onDataCleared() {
    }

    /**
     * Both shorter overloads delegate to the three-argument form, passing null for whatever they
     * lack.
     */
    public static void launch(Context context) {
        launch(context, null, null);
    }

    public static void launch(Context context, View toAnimateView) {
        launch(context, toAnimateView, null);
    }

    public static void launch(Context context, View toAnimateView, @Nullable Intent intent) {
        // A caller's Intent keeps its extras and flags; only its target class is set here.
        if (intent == null) {
            intent = new Intent();
        }
        intent.setClass(context, DownloadUpdateWizardActivity.class);

        if (toAnimateView != null) {
            // With zero offsets and size, the scale-up starts from an empty rectangle at the
            // view's top-left corner.
            int left = 0;
            int top = 0;
            int width = 0;
            int height = 0;

            ActivityOptionsCompat compat = ActivityOptionsCompat.makeScaleUpAnimation(toAnimateView,
                    left, top, width, height);
            context.startActivity(intent, compat.toBundle());
        } else {
            context.startActivity(intent);
        }

        // When launched from an existing instance, that instance finishes so that only the new one
        // remains.
        if (context instanceof DownloadUpdateWizardActivity) {
            ((DownloadUpdateWizardActivity)context).finish();
        }
    }

    private void showNoNetworkDialog() {
        // Dark mode follows CommonUtils.isDarkMode, and the only button just dismisses the dialog.
        new AlertDialog.Builder(DownloadUpdateWizardActivity.this)
                .setDarkMode(CommonUtils.isDarkMode(DownloadUpdateWizardActivity.this))
                .setMessage(getString(R.string.system_update_no_network))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create()
                .show();
    }
}
