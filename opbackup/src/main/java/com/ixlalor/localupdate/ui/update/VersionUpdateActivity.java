/*
 * Screen that reports the device's update install: the ROM version, progress while installing,
 * success or failure, release notes and a reboot button. It implements UpdateView and creates an
 * UpdatePresenterImpl with itself as the view; the show* and update* methods switch between the
 * installing, failed, retry-failed and completed layouts. onCreate builds the views and then the
 * presenter, sending the user to ShowPermissionActivity first when consent is needed. onResume
 * recomputes margins and resumes the presenter, and onDestroy destroys it. Tapping the
 * release-note title animates the notes panel open or shut. Back and home reload the update
 * manager's state and may start the LocalUpdate action.
 */
package com.ixlalor.localupdate.ui.update;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.IWindowManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.ixlalor.lib.app.AlertDialog;
import com.ixlalor.lib.widget.actionbar.Toolbar;
import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.localupdate.OTApplication;
import com.ixlalor.localupdate.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.base.BaseActivity;
import com.ixlalor.localupdate.ui.update.UpdateContract.UpdatePresenter;
import com.ixlalor.localupdate.ui.update.UpdateContract.UpdateView;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.utils.SystemUtils;
import com.ixlalor.opbackup.utils.ReleaseNoteParser;
import com.ixlalor.opbackup.utils.ReleaseNoteParser.ReleaseNoteSection;
import com.ixlalor.opbackup.utils.DeviceInfoUtils;
import com.ixlalor.opbackup.utils.navigation.OverlayNavigationManager;
import com.ixlalor.opbackup.R;

import java.util.List;

public class VersionUpdateActivity extends BaseActivity implements UpdateView {

    private static final String TAG = "CheckUpdateActivity2";

    /**
     * Created in onCreate and used for both directions of the release-note animation.
     */
    protected PathInterpolator interpolator;

    private UpdatePresenter presenter;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Only its null check is used, in updateLayoutMargins, to decide whether the navigation-bar
     * margins are applied.
     */
    private IWindowManager windowManager = null;
    /**
     * Set in updateLayoutMargins on each onResume and read by toggleLogExpand to shrink the open
     * panel.
     */
    private boolean hasNavigationBar;

    private LottieAnimationView bgAnimationView;
    private ImageView logArrowView;
    private View contentView;
    private View osVersionLayout;
    private View osContentLayout;
    private View downloadLayout;
    private View updateLogLayout;
    private OPButton checkUpdateButton;
    private TextView osVersionView;
    private TextView checkStateView;
    private TextView currentStateView;
    private TextView stateTipView;
    private Toolbar toolbar;
    private ProgressBar downloadProgressBar;
    private TextView downloadSizeView;
    private TextView totalSizeView;
    private OPButton controlDownloadButton;
    private OPButton abUpdateActionButton;
    private LinearLayout onlineLogLayout;
    private LinearLayout noOnlineLogLayout;
    private View logTitleLayout;
    private LinearLayout logRootLayout;
    private LinearLayout logContentLayout;
    private View logContentDivider;
    /**
     * Flipped at the start of each toggle, so during an animation it already holds the target
     * state that onAnimationEnd checks.
     */
    private boolean logExpanded = false;
    /**
     * Saved on expand so that collapse animates down from the same height.
     */
    private int logMaxHeight;
    /**
     * Captured once from the inflated layout, so the halving in updateLayoutMargins does not
     * compound across repeated onResume calls.
     */
    private int baseTopMargin;

    private View currentLogDetailLayout;

    /**
     * These four flags are filled by loadUpdateState; onBackPressed reads isRebootRequired.
     */
    boolean isInstallRunning = false;
    boolean isDownloadPaused = false;
    boolean isRebootRequired = false;
    boolean isAbSupported = false;

    /**
     * Holds the last error dialog so that a new one, or onStop, can dismiss it first.
     */
    private AlertDialog dialog;

    /**
     * Builds one release-note row: type 1 becomes a link row, type 2 shows the star icon instead
     * of the normal one, and any other type keeps the normal icon.
     */
    private View createLogItemView(ReleaseNoteSection logItem, boolean lastOneItem) {
        if (logItem.getType() == 1) {
            // The link row has no divider, so lastOneItem has no effect for type 1.
            View view = layoutInflater.inflate(R.layout.layout_ota_log_item_link, null);
            TextView tvContent = view.findViewById(R.id.log_link);
            tvContent.setText(ReleaseNoteParser.linkifyText(logItem.getContent()));
            // LinkMovementMethod makes the spans added by linkifyText respond to taps.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            return view;
        }

        View view = layoutInflater.inflate(R.layout.layout_ota_log_item, null);
        ImageView ivLogType = view.findViewById(R.id.iv_log_icon);
        ImageView ivLogTypeImportant = view.findViewById(R.id.iv_log_icon_star);
        View ivLogDivider = view.findViewById(R.id.iv_log_divider);
        TextView tvContent = view.findViewById(R.id.log_content);
        TextView tvLogTitle = view.findViewById(R.id.log_title);

        // An empty or null title leaves the title text that comes from the layout.
        if (!TextUtils.isEmpty(logItem.getTitle())) {
            tvLogTitle.setText(logItem.getTitle());
        }
        // Each line is followed by a newline, so ["a", "b"] gives "a\nb\n"; a null or empty list
        // leaves the content text that comes from the layout.
        if (logItem.getItems() != null && !logItem.getItems().isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String line : logItem.getItems()) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
            tvContent.setText(stringBuilder.toString());
        }
        // Hides the divider but keeps its space, so every row keeps the same height.
        if (lastOneItem) {
            ivLogDivider.setVisibility(View.INVISIBLE);
        }
        if (logItem.getType() == 2) {
            ivLogType.setVisibility(View.GONE);
            ivLogTypeImportant.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Replaces everything in the container with one placeholder view that fills it and is
     * centred.
     */
    private void resetLogLayout(LinearLayout container) {
        container.removeAllViews();
        LinearLayout.LayoutParams logItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        logItemParams.gravity = Gravity.CENTER;
        container.addView(layoutInflater.inflate(R.layout.ab_update_local_package_log_info, null), logItemParams);
    }

    /**
     * Adjusts bottom margins for the navigation mode and the check-state top margin for the screen
     * zoom; it runs from onResume because either setting can change while the screen is in the
     * background.
     */
    private void updateLayoutMargins() {
        if (windowManager != null) {
            try {
                // Three-button navigation counts as having a navigation bar; gesture navigation
                // does not.
                hasNavigationBar = !OverlayNavigationManager.isGestureNavigation(this);
                Logger.info(TAG, "mHasNavigationBar is " + hasNavigationBar);
                // With gesture navigation the smaller margin_bottom2 dimension is used; with a
                // navigation bar the margin_72 dimension is used for all three views.
                if (!hasNavigationBar) {
                    FrameLayout.LayoutParams logDetailParams = (FrameLayout.LayoutParams) currentLogDetailLayout.getLayoutParams();
                    logDetailParams.bottomMargin = (int) getResources().getDimension(R.dimen.oneplus_contorl_layout_margin_bottom2);

                    LinearLayout.LayoutParams updateLogParams = (LinearLayout.LayoutParams) updateLogLayout.getLayoutParams();
                    updateLogParams.bottomMargin = (int) getResources().getDimension(R.dimen.oneplus_contorl_layout_margin_bottom2);
                    updateLogLayout.setLayoutParams(updateLogParams);

                    FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) this.checkUpdateButton.getLayoutParams();
                    buttonParams.bottomMargin = (int) getResources().getDimension(R.dimen.oneplus_opbackup_button_margin_bottom);
                    this.checkUpdateButton.setLayoutParams(buttonParams);
                } else {
                    FrameLayout.LayoutParams logDetailParams = (FrameLayout.LayoutParams) currentLogDetailLayout.getLayoutParams();
                    logDetailParams.bottomMargin = (int) getResources().getDimension(R.dimen.oneplus_opbackup_margin_72);
                    currentLogDetailLayout.setLayoutParams(logDetailParams);

                    LinearLayout.LayoutParams updateLogParams = (LinearLayout.LayoutParams) updateLogLayout.getLayoutParams();
                    updateLogParams.bottomMargin = (int) getResources().getDimension(R.dimen.oneplus_opbackup_margin_72);
                    updateLogLayout.setLayoutParams(updateLogParams);

                    FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) this.checkUpdateButton.getLayoutParams();
                    buttonParams.bottomMargin = (int) getResources().getDimension(R.dimen.oneplus_opbackup_margin_72);
                    this.checkUpdateButton.setLayoutParams(buttonParams);
                }
                // Requests a layout pass so the new margins are applied.
                osVersionLayout.requestLayout();
            } catch (Exception e) {
                Logger.info(TAG, "get mHasNavigationBar error !");
                e.printStackTrace();
            }
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) checkStateView.getLayoutParams();
        // With the second-last screen zoom the top margin is halved, so a 40 px base becomes 20
        // px; otherwise the base value is restored.
        params.topMargin = CommonUtils.isSecondLastScreenZoom(context) ? baseTopMargin / 2 : baseTopMargin;
        checkStateView.setLayoutParams(params);
        checkStateView.requestLayout();
    }

    /**
     * Must run after setContentView, since every lookup here reads the inflated
     * activity_check_update layout.
     */
    private void initViews() {
        setWindowLayoutFlags();
        setupActionBar();
        CommonUtils.setNavigationBarStyle(getWindow(), this);

        bgAnimationView = findViewById(R.id.anim_ota_bg);
        osVersionLayout = findViewById(R.id.layout_os_version);
        downloadLayout = findViewById(R.id.layout_download);
        updateLogLayout = findViewById(R.id.layout_update_log);
        checkUpdateButton = findViewById(R.id.btn_check_update);
        checkStateView = findViewById(R.id.tv_check_state);
        osVersionView = findViewById(R.id.tv_os_version);
        osVersionView.setText(DeviceInfoUtils.getRomVersion(this));

        currentStateView = findViewById(R.id.tv_current_state);
        stateTipView = findViewById(R.id.tv_state_tip);
        downloadSizeView = findViewById(R.id.version_download_size);
        totalSizeView = findViewById(R.id.version_total_size);
        downloadProgressBar = findViewById(R.id.download_progressBar);

        controlDownloadButton = findViewById(R.id.btn_control_download);
        abUpdateActionButton = findViewById(R.id.btn_ab_update_action);
        abUpdateActionButton.setOnClickListener(actionClickListener);
        // The presenter is assigned later in onCreate, so this listener only works once onCreate
        // has finished.
        controlDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.retry();
            }
        });

        currentLogDetailLayout = findViewById(R.id.layout_ota_current_log_detail);
        contentView = findViewById(R.id.v_content);
        osContentLayout = findViewById(R.id.layout_os_content);
        logTitleLayout = findViewById(R.id.layout_log_title);
        logRootLayout = findViewById(R.id.layout_log_root);
        logContentLayout = findViewById(R.id.layout_log_content);
        onlineLogLayout = findViewById(R.id.layout_log_online);
        noOnlineLogLayout = findViewById(R.id.layout_no_log_online);
        logContentDivider = findViewById(R.id.log_content_divider);
        logArrowView = findViewById(R.id.iv_log_arrow);
        logTitleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleLogExpand();
            }
        });

        String lottieJson;
        // One of four assets is picked by build type and by isDarkStatusBar.
        if (CommonUtils.isSkuChina()) {
            lottieJson = isDarkStatusBar ? "ota_h2_dark_lottie_anim.json"
                    : "ota_h2_light_lottie_anim.json";
        } else {
            lottieJson = isDarkStatusBar ? "ota_o2_dark_lottie_anim.json"
                    : "ota_o2_light_lottie_anim.json";
        }
        // The composition loads asynchronously; at 0.1 progress a still frame shows until
        // playBackgroundAnimation starts it.
        LottieComposition.Factory.fromAssetFileName(context, lottieJson, new OnCompositionLoadedListener() {
            public void onCompositionLoaded(LottieComposition composition) {
                bgAnimationView.setComposition(composition);
                bgAnimationView.setProgress(0.1f);
            }
        });

        baseTopMargin = ((LinearLayout.LayoutParams) checkStateView.getLayoutParams()).topMargin;
        // At the largest zoom the state tip moves down to 80 dp and the download button text
        // shrinks to 12 so they fit.
        if (CommonUtils.isLargestScreenZoom(this)) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) stateTipView.getLayoutParams();
            lp.topMargin = CommonUtils.dpToPx(this, 80);
            stateTipView.setLayoutParams(lp);

            controlDownloadButton.setTextSize(12);
        }
    }

    /**
     * Animates logRootLayout's height over 300 ms, from 0 up to logMaxHeight on expand and back to
     * 0 on collapse.
     */
    private void toggleLogExpand() {
        ValueAnimator anim;
        if (!logExpanded) {
            logExpanded = true;
            // The panel opens to the content height less the button area (and the navigation
            // bar, when one is shown), measured at the latest layout pass.
            int buttonHeight = CommonUtils.dipToPx(getResources().getDimension(R.dimen.op_log_button_height), getResources());
            // Example: content 1000 px tall with 100 px buttons gives 900 px, or 800 px when a
            // navigation bar is present.
            logMaxHeight = contentView.getHeight() - buttonHeight;
            if (hasNavigationBar) {
                logMaxHeight = logMaxHeight - buttonHeight;
            }
            anim = ValueAnimator.ofInt(0, logMaxHeight);
        } else {
            logExpanded = false;
            anim = ValueAnimator.ofInt(logMaxHeight, 0);
            // On collapse the background animation is stopped and hidden and the OS version block
            // comes back before the panel shrinks.
            bgAnimationView.pauseAnimation();
            bgAnimationView.setVisibility(View.GONE);
            osContentLayout.setVisibility(View.VISIBLE);
        }

        anim.setDuration(300);
        anim.setInterpolator(interpolator);
        // Each frame sets the new height as both the height and the minimum height, then requests
        // a layout.
        anim.addUpdateListener((animation) -> {
            int value = (Integer) animation.getAnimatedValue();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) logRootLayout.getLayoutParams();
            lp.height = CommonUtils.dipToPx(value, getResources());
            logRootLayout.setLayoutParams(lp);
            logRootLayout.setMinimumHeight(lp.height);
            logRootLayout.requestLayout();
        });
        anim.addListener(new Animator.AnimatorListener() {
            // The title stops taking taps while the animation runs, so a second tap cannot start
            // an overlapping animator.
            public void onAnimationStart(Animator animation) {
                logTitleLayout.setClickable(false);
            }

            public void onAnimationEnd(Animator animation) {
                logTitleLayout.setClickable(true);
                // After expanding, the background animation plays behind the notes, the OS block
                // is hidden and the arrow points down.
                if (logExpanded) {
                    playBackgroundAnimation();
                    osContentLayout.setVisibility(View.GONE);
                    logContentDivider.setVisibility(View.VISIBLE);
                    logArrowView.setImageDrawable(getDrawable(R.drawable.ic_arrow_down));

                    // Replaces the fixed animated height with MATCH_PARENT so the open panel
                    // follows later size changes.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    logRootLayout.setLayoutParams(lp);
                    logRootLayout.requestLayout();
                } else {
                    logContentDivider.setVisibility(View.GONE);
                    logArrowView.setImageDrawable(getDrawable(R.drawable.ic_arrow_up));
                }
            }

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();
    }


    private void setWindowLayoutFlags() {
        // Lets the window extend past the screen insets, so content can sit under the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void setupActionBar() {
        toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);
        // setActionBar has just installed the toolbar, so getActionBar returns it here.
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Decides whether to show the consent screen first, then creates the presenter.
     */
    private void initPermissionAndPresenter() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Opening from a notification sets the stored check-update count back to 0.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            sharedPreferences.edit().putInt("pref_check_update_count", 0).apply();
        }
        boolean isPermissionAllowed = sharedPreferences.getBoolean("pref_permission_is_allow", false);
        boolean enabled = getPackageManager().hasSystemFeature("oem.ctaSwitch.support");
        // Redirects only when the device has the oem.ctaSwitch.support feature, no remembered
        // grant exists, and the launch did not come back from ShowPermissionActivity with
        // allowPermission set.
        if (!isPermissionAllowed && enabled && !getIntent().getBooleanExtra("allowPermission", false)) {
            Intent activityIntent = new Intent(VersionUpdateActivity.this, ShowPermissionActivity.class);
            startActivity(activityIntent);
            finish();
        }
        // Runs even after a redirect, so onDestroy always has a presenter to destroy.
        presenter = new UpdatePresenterImpl((OTApplication) getApplication(), this);
    }

    private void dismissDialog() {
        if (dialog != null
                && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * False once the activity is finishing or destroyed; dialogs are not shown then.
     */
    private boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Dispatches on the button's text: the reboot string reboots. Any other text does nothing, so
     * changing a label's string changes this behaviour.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof TextView) {
                TextView textView = (TextView) v;
                if (textView.getText() != null) {
                    String text = textView.getText().toString();
                    // Compares the label with the localized string; showInstallCompleted sets this
                    // label.
                    if (getString(R.string.str_abupdate_reboot).equals(text)) {
                        Logger.info(TAG, "button--> reboot");
                        SystemUtils.rebootAsUpdateSuccess(getApplicationContext());
                        return;
                    }
                }
            }
        }
    };

    private void loadUpdateState() {
        // Reads current values from the update manager, so each back press acts on the latest
        // install result.
        ABUpdateManager updateManager = ABUpdateManager.getInstance(getApplicationContext());
        isInstallRunning = updateManager.isUpdating();
        isAbSupported = SystemUtils.isAbUpdateSupported();
        isRebootRequired = updateManager.isUpdateSuccess();
    }

    @Override
    protected boolean isLightStatusBarSupported() {
        return false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        windowManager = WindowManagerGlobal.getWindowManagerService();
        Logger.info(TAG, "onCreate");
        setContentView(R.layout.activity_check_update);
        layoutInflater = LayoutInflater.from(this);
        // A cubic ease curve with control points (0.4, 0) and (0.2, 1).
        interpolator = new PathInterpolator(0.4F, 0.0F, 0.2F, 1.0F);

        // Views must exist before the presenter is created, since the presenter is given this
        // view.
        initViews();
        initPermissionAndPresenter();
    }

    @Override
    public void updateInstallProgressView(int progress, String size) {
        Logger.info(TAG, "updateInstallProgressView: " + progress);
        downloadProgressBar.setProgress(progress);
        downloadSizeView.setVisibility(View.VISIBLE);
        downloadSizeView.setText(size);
        controlDownloadButton.setVisibility(View.GONE);
        abUpdateActionButton.setVisibility(View.GONE);
        currentStateView.setText(R.string.str_abupdate_installing);
        stateTipView.setVisibility(View.VISIBLE);
        stateTipView.setText(getString(R.string.install_progress));
    }

    public void showOsVersion(String os_version_name) {
        osVersionView.setText(os_version_name);
    }

    @Override
    public void showUpdateLogs(List<ReleaseNoteSection> logItems) {
        updateLogLayout.setVisibility(View.VISIBLE);
        if (logItems == null
                || logItems.isEmpty()) {
            onlineLogLayout.setVisibility(View.GONE);
            noOnlineLogLayout.setVisibility(View.VISIBLE);
            resetLogLayout(noOnlineLogLayout);
            return;
        }

        noOnlineLogLayout.setVisibility(View.GONE);
        onlineLogLayout.setVisibility(View.VISIBLE);
        // Clearing first lets repeated calls replace the rows instead of adding more.
        onlineLogLayout.removeAllViews();

        for (int i = 0; i < logItems.size(); i++) {
            ReleaseNoteSection logItem = logItems.get(i);
            // a trailing link item does not count as the last log entry for the divider
            boolean isLastOneItem = logItems.get(logItems.size() - 1).getType() == 1
                    ? i == logItems.size() - 2 : i == logItems.size() - 1;
            // Example: for three entries ending in a link, entry 1 hides its divider and entry 2
            // is the link; if no entry is a trailing link, entry 2 hides its divider.
            View logView = createLogItemView(logItem, isLastOneItem);

            LinearLayout.LayoutParams logItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only a trailing link row gets the side margins of the header.
            if (i == logItems.size() - 1
                    && logItems.get(logItems.size() - 1).getType() == 1) {
                int margin = (int) context.getResources().getDimension(R.dimen.op_log_header_margin);
                logItemParams.setMargins(margin, 0, margin, 0);
            }

            onlineLogLayout.addView(logView, logItemParams);
        }
    }

    @Override
    public void showErrorDialog(String errorMsg) {
        if (!isActivityAlive()) {
            return;
        }
        dismissDialog();
        // At most one error dialog is kept: any previous one was dismissed just above.
        dialog = new AlertDialog.Builder(this).setDarkMode(CommonUtils.isDarkMode(this)).setMessage(errorMsg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        // It can only be closed with OK.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void showInstallCompleted(List<ReleaseNoteSection> logItems) {
        osVersionLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        updateLogLayout.setVisibility(View.VISIBLE);

        totalSizeView.setVisibility(View.GONE);
        downloadSizeView.setVisibility(View.VISIBLE);
        stateTipView.setVisibility(View.VISIBLE);
        stateTipView.setText(getString(R.string.install_progress));
        controlDownloadButton.setVisibility(View.GONE);
        abUpdateActionButton.setVisibility(View.VISIBLE);
        abUpdateActionButton.setText(R.string.str_abupdate_reboot);
        currentStateView.setText(R.string.str_abupdate_install_completed);
        downloadProgressBar.setProgress(100);
        downloadSizeView.setText("100%");
        showUpdateLogs(logItems);
    }

    @Override
    public void showInstalling() {
        osVersionLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        updateLogLayout.setVisibility(View.VISIBLE);

        totalSizeView.setVisibility(View.GONE);
        downloadSizeView.setVisibility(View.VISIBLE);
        controlDownloadButton.setVisibility(View.GONE);
        abUpdateActionButton.setVisibility(View.GONE);
        stateTipView.setVisibility(View.VISIBLE);
        stateTipView.setText(getString(R.string.install_progress));
        currentStateView.setText(R.string.str_abupdate_installing);
        downloadProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRetryFailed() {
        abUpdateActionButton.setVisibility(View.GONE);
        controlDownloadButton.setVisibility(View.VISIBLE);
        controlDownloadButton.setText(R.string.str_abupdate_start_download);
        currentStateView.setText(R.string.str_abupdate_retry_failed);
        downloadProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showInstallFailed() {
        osVersionLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        updateLogLayout.setVisibility(View.VISIBLE);

        controlDownloadButton.setVisibility(View.GONE);
        abUpdateActionButton.setVisibility(View.GONE);
        currentStateView.setText(R.string.str_abupdate_install_failed);
        downloadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows and plays the background animation; called after the panel has finished expanding.
     */
    public void playBackgroundAnimation() {
        bgAnimationView.setVisibility(View.VISIBLE);
        bgAnimationView.playAnimation();
    }

    /**
     * Update state is reloaded when back is pressed. If a reboot is still required, the
     * LocalUpdate action is started before this screen finishes; when no installed app handles
     * that action, the screen only finishes.
     */
    public void onBackPressed() {
        loadUpdateState();
        if (isRebootRequired) {
            try {
                startActivity(new Intent("oneplus.intent.action.LocalUpdate"));
            } catch (ActivityNotFoundException e) {
                Logger.warn(TAG, "no activity for the LocalUpdate action");
            }
        }
        finish();
    }

    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        // Stops the presenter together with this screen.
        presenter.destroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up button takes the same path as back, so the reboot check also runs
        // there.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onResume() {
        super.onResume();
        // Margins are recomputed before the presenter resumes and possibly updates the views.
        updateLayoutMargins();
        presenter.resume();
    }

    protected void onStop() {
        super.onStop();
        // The dialog and the background animation are stopped while the screen is not visible;
        // bgAnimationView is checked because it may not be set yet.
        dismissDialog();
        if (bgAnimationView != null
                && bgAnimationView.isAnimating()) {
            bgAnimationView.cancelAnimation();
        }
    }
}
