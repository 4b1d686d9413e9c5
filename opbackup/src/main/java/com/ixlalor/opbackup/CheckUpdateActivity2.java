package com.ixlalor.opbackup;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.IWindowManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.lib.app.AlertDialog;
import com.ixlalor.lib.widget.actionbar.Toolbar;
import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.base.BaseActivity;
import com.ixlalor.opbackup.enterprise.DeviceUpdateManager;
import com.ixlalor.opbackup.utils.AppPreferences;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.DeviceInfoUtils;
import com.ixlalor.opbackup.utils.NetworkUtils;
import com.ixlalor.opbackup.utils.ReleaseNoteParser;
import com.ixlalor.opbackup.utils.SystemUtils;
import com.ixlalor.opbackup.utils.navigation.OverlayNavigationManager;

import java.io.IOException;
import java.util.List;

/**
 * Serves as the view for both the check and the download contracts. Presenters call into it, and
 * it forwards clicks back to them.
 */
public class CheckUpdateActivity2 extends BaseActivity
        implements CheckUpdateContract.View2, DownloadContract.View2 {
    private static final String LOG_TAG = "CheckUpdateActivity2";

    /**
     * Holds the activity itself, set in onCreate. It is used wherever a Context is needed for
     * resources or dialogs.
     */
    private Context appContext;

    private LayoutInflater inflater;
    /**
     * Stays null if the window manager service lookup fails. adjustLayoutForNavigation only reads
     * it as a gate that skips the navigation-bar margin logic.
     */
    private IWindowManager windowManager = null;
    /**
     * An ease curve shared by the log-panel height animation.
     */
    protected PathInterpolator interpolator;

    private MenuItem upgradeMenuItem;

    private CheckUpdateContract.Presenter checkPresenter;
    private DownloadContract.Presenter downloadPresenter;
    private NetworkUtils networkMonitor;
    /**
     * Becomes true when the device uses a button navigation bar rather than gestures. It is set on
     * each resume, and showLocalOtaLogs reads it to subtract extra height from logMaxHeight.
     */
    private boolean hasNavigationBar;
    /**
     * True while the release-notes panel is expanded, or is animating toward expanded. It flips at
     * the start of toggleLogExpanded, not at the end.
     */
    private boolean logExpanded = false;
    /**
     * The target height for the expand animation. It is computed only in showLocalOtaLogs, so it
     * stays 0 until the local notes have been built at least once.
     */
    private int logMaxHeight;
    /**
     * The check-state text's top margin as laid out in XML, captured once in initViews.
     * adjustLayoutForNavigation derives from it every time, so the value is never halved twice.
     */
    private int defaultTopMargin;
    /**
     * The single dialog this activity tracks. Each show*Dialog method dismisses the previous one
     * before replacing it, and onStop dismisses it.
     */
    private AlertDialog dialog;

    private View osVersionLayout;

    private View downloadLayout;

    private View updateLogLayout;

    private Toolbar toolbar;

    private View osContentLayout;

    private ImageView logArrow;

    private View logTitleLayout;

    private View logContentDivider;

    private View contentView;

    private TextView currentStateText;

    private View logDetailLayout;

    private LinearLayout noLogOnlineLayout;

    private LinearLayout logRootLayout;

    private ProgressBar downloadProgressBar;

    private TextView downloadSizeText;

    private LinearLayout logContentLayout;

    private TextView stateTipText;

    private LinearLayout logOnlineLayout;

    private TextView checkStateText;

    private LottieAnimationView otaAnimation;

    private TextView osVersionText;

    private OPButton checkUpdateButton;

    private TextView totalSizeText;

    private OPButton controlDownloadButton;

    private OPButton abUpdateActionButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        // Only its non-null result is used, and only to decide whether the navigation-bar margins
        // are adjusted.
        windowManager = WindowManagerGlobal.getWindowManagerService();
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.activity_check_update);
        inflater = LayoutInflater.from(this);
        // A cubic Bézier from (0,0) to (1,1) with control points (0.4,0) and (0.2,1). It starts
        // quickly and settles slowly.
        interpolator = new PathInterpolator(0.4f, 0.f, 0.2f, 1.f);
        networkMonitor = new NetworkUtils(getApplicationContext());
        // Views must exist before the presenters are created, because the presenters may call the
        // show* methods, which dereference these fields.
        initViews();
        initPresenters();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the margins follow any navigation-mode change made while the
        // screen was in the background.
        adjustLayoutForNavigation();
        // The extra is read from the launching intent on every resume, so each return to this
        // screen repeats the notification hook.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            checkPresenter.onOpenedFromNotification();
        }
        // Lets the presenter restore or refresh the current update state, and through it the view.
        checkPresenter.onViewResumed();
    }

    /**
     * Picks bottom margins for the notes panel and the check button based on whether a navigation
     * bar is present. It then resets the check-state text's top margin for the current display
     * zoom.
     */
    private void adjustLayoutForNavigation() {
        if (windowManager != null) {
            try {
                // Gesture navigation means there is no bar, so hasNavigationBar is the inverse of
                // the gesture check.
                hasNavigationBar = !OverlayNavigationManager.isGestureNavigation(this);
                Logger.log(LOG_TAG, "mHasNavigationBar is " + hasNavigationBar);

                // Without a bar, the layouts use the smaller margin_bottom2 dimensions. With a
                // bar, all three views use the 72 margin so they clear it.
                if (!hasNavigationBar) {
                    FrameLayout.LayoutParams logDetailParams = (FrameLayout.LayoutParams) logDetailLayout.getLayoutParams();
                    logDetailParams.bottomMargin = (int) getResources().getDimension(R.dimen.oneplus_contorl_layout_margin_bottom2);

                    LinearLayout.LayoutParams updateLogParams = (LinearLayout.LayoutParams) updateLogLayout.getLayoutParams();
                    updateLogParams.bottomMargin = (int) getResources().getDimension(R.dimen.oneplus_contorl_layout_margin_bottom2);
                    updateLogLayout.setLayoutParams(updateLogParams);

                    FrameLayout.LayoutParams buttonParam = (FrameLayout.LayoutParams) checkUpdateButton.getLayoutParams();
                    buttonParam.bottomMargin = (int) getResources().getDimension(R.dimen.oneplus_opbackup_button_margin_bottom);
                    checkUpdateButton.setLayoutParams(buttonParam);
                } else {
                    FrameLayout.LayoutParams logDetailParams = (FrameLayout.LayoutParams) logDetailLayout.getLayoutParams();
                    logDetailParams.bottomMargin = (int) getResources().getDimension(R.dimen.oneplus_opbackup_margin_72);
                    logDetailLayout.setLayoutParams(logDetailParams);

                    LinearLayout.LayoutParams updateLogParams = (LinearLayout.LayoutParams) updateLogLayout.getLayoutParams();
                    updateLogParams.bottomMargin = (int) getResources().getDimension(R.dimen.oneplus_opbackup_margin_72);
                    updateLogLayout.setLayoutParams(updateLogParams);

                    FrameLayout.LayoutParams buttonParam = (FrameLayout.LayoutParams) checkUpdateButton.getLayoutParams();
                    buttonParam.bottomMargin = (int) getResources().getDimension(R.dimen.oneplus_opbackup_margin_72);
                    checkUpdateButton.setLayoutParams(buttonParam);
                }

                // Forces a new layout pass so the changed margins take effect.
                osVersionLayout.requestLayout();

            } catch (Exception e) {
                Logger.log(LOG_TAG, "get mHasNavigationBar error !");
                e.printStackTrace();
            }
        }

        LinearLayout.LayoutParams checkStateParams = (LinearLayout.LayoutParams) checkStateText.getLayoutParams();
        // At the second-largest display zoom, the text sits closer to the top. For example, an XML
        // margin of 40 becomes 20. Any other zoom restores the full 40.
        if (CommonUtils.isSecondLastScreenZoom(appContext)) {
            checkStateParams.topMargin = defaultTopMargin / 2;
        } else {
            checkStateParams.topMargin = defaultTopMargin;
        }
        checkStateText.setLayoutParams(checkStateParams);
        checkStateText.requestLayout();

    }

    @Override
    protected void onStop() {
        super.onStop();
        checkPresenter.onStop();
        // Dismissing here keeps a dialog from outliving the visible activity. onStart does not
        // bring it back.
        dismissDialog();
        // Stops the Lottie background while hidden. playBackgroundAnimation or the log toggle
        // start it again.
        if (otaAnimation != null && otaAnimation.isAnimating()) {
            otaAnimation.cancelAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        // Both presenters are released here. This needs initPresenters to have built them even
        // when onCreate chose to finish.
        checkPresenter.destroy();
        downloadPresenter.unregister();
    }

    @Override
    protected boolean isLightStatusBarSupported() {
        return false;
    }

    /**
     * Binds every widget field and attaches click handlers. It also loads the background animation
     * and applies large-zoom tweaks. It must run before any show* method.
     */
    private void initViews() {
        setupWindowFlags();
        setupToolbar();
        // Styles the navigation bar for this window after the window flags are set.
        CommonUtils.setNavigationBarStyle(getWindow(), appContext);

        otaAnimation = findViewById(R.id.anim_ota_bg);

        osVersionLayout = findViewById(R.id.layout_os_version);
        downloadLayout = findViewById(R.id.layout_download);
        updateLogLayout = findViewById(R.id.layout_update_log);
        checkUpdateButton = findViewById(R.id.btn_check_update);
        checkStateText = findViewById(R.id.tv_check_state);
        osVersionText = findViewById(R.id.tv_os_version);
        // Shows the installed ROM version at once. setOsVersion can overwrite it later.
        osVersionText.setText(DeviceInfoUtils.getRomVersion(this));

        currentStateText = findViewById(R.id.tv_current_state);
        stateTipText = findViewById(R.id.tv_state_tip);

        downloadSizeText = findViewById(R.id.version_download_size);
        totalSizeText = findViewById(R.id.version_total_size);
        downloadProgressBar = findViewById(R.id.download_progressBar);
        // A manual check goes through checkForUpdate, which applies the policy and network gates
        // before calling the presenter.
        checkUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkForUpdate();
            }
        });

        controlDownloadButton = findViewById(R.id.btn_control_download);

        // The download button's meaning (download, pause, continue, retry, update now) lives in
        // the presenter. The view only forwards the click.
        controlDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPresenter.onDownloadButtonClicked();
            }
        });

        abUpdateActionButton = findViewById(R.id.btn_ab_update_action);
        // This button uses buttonClickListener, which dispatches on the button's current label.
        abUpdateActionButton.setOnClickListener(buttonClickListener);

        logDetailLayout = findViewById(R.id.layout_ota_current_log_detail);
        contentView = findViewById(R.id.v_content);
        osContentLayout = findViewById(R.id.layout_os_content);
        logTitleLayout = findViewById(R.id.layout_log_title);
        logRootLayout = findViewById(R.id.layout_log_root);
        logContentLayout = findViewById(R.id.layout_log_content);
        logOnlineLayout = findViewById(R.id.layout_log_online);
        noLogOnlineLayout = findViewById(R.id.layout_no_log_online);
        logContentDivider = findViewById(R.id.log_content_divider);
        logArrow = findViewById(R.id.iv_log_arrow);
        // Clicking the log title expands or collapses the notes panel.
        logTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLogExpanded();
            }
        });

        // The Lottie asset is chosen by ROM type and isDarkStatusBar, so the animation matches the
        // current theme.
        String animationName = "";
        if (CommonUtils.isSkuChina()) {
            if (isDarkStatusBar) {
                animationName = "ota_h2_dark_lottie_anim.json";
            } else {
                animationName = "ota_h2_light_lottie_anim.json";
            }
        } else {
            if (isDarkStatusBar) {
                animationName = "ota_o2_dark_lottie_anim.json";
            } else {
                animationName = "ota_o2_light_lottie_anim.json";
            }
        }
        // The composition loads asynchronously. When it arrives, the view is parked at 10%
        // progress as a static frame until playBackgroundAnimation starts it.
        LottieComposition.Factory.fromAssetFileName(appContext, animationName, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(@Nullable LottieComposition composition) {
                otaAnimation.setComposition(composition);
                otaAnimation.setProgress(0.1f);
            }
        });

        // Captured here, before adjustLayoutForNavigation changes it on resume, so it keeps the
        // unmodified XML value.
        defaultTopMargin = ((LinearLayout.LayoutParams) checkStateText.getLayoutParams()).topMargin;
        // At the largest display zoom, the state tip moves down to 80dp. The download button text
        // shrinks to 12, in scaled pixels by default, so the label still fits.
        if (CommonUtils.isLargestScreenZoom(this)) {
            FrameLayout.LayoutParams stateTipLayoutParams =
                    (FrameLayout.LayoutParams) stateTipText.getLayoutParams();
            stateTipLayoutParams.topMargin = CommonUtils.dpToPx(this, 80f);
            stateTipText.setLayoutParams(stateTipLayoutParams);
            controlDownloadButton.setTextSize(12.f);
        }

    }

    /**
     * Animates the notes panel between height 0 and logMaxHeight over 300 ms. Expanding swaps the
     * OS-version content for the playing background animation once the animation ends. Collapsing
     * hides the animation and restores the OS content before the animation starts.
     */
    private void toggleLogExpanded() {
        ValueAnimator animator;
        // The flag flips first, so the end listener below reads the new target state, not the old
        // one.
        if (!logExpanded) {
            logExpanded = true;
            animator = ValueAnimator.ofInt(0, logMaxHeight);
        } else {
            logExpanded = false;
            animator = ValueAnimator.ofInt(logMaxHeight, 0);
            // On collapse, the background animation is hidden right away, and the OS content
            // returns while the panel shrinks.
            otaAnimation.pauseAnimation();
            otaAnimation.setVisibility(View.GONE);
            osContentLayout.setVisibility(View.VISIBLE);
        }

        animator.setDuration(300);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int height = (int) animator.getAnimatedValue();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logRootLayout.getLayoutParams();
                // Each frame's animated value goes through CommonUtils.dipToPx before being
                // applied. The same value is also set as the minimum height, so the parent cannot
                // keep the panel taller than the animated step.
                params.height = CommonUtils.dipToPx(height, getResources());
                logRootLayout.setLayoutParams(params);
                logRootLayout.setMinimumHeight(params.height);
                logRootLayout.requestLayout();
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Title clicks are blocked while the animation runs, so a second toggle cannot
                // start an opposing animator mid-flight. They are re-enabled in onAnimationEnd.
                logTitleLayout.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                logTitleLayout.setClickable(true);
                // After expanding, the fixed animated height gives way to MATCH_PARENT params, so
                // the panel fills whatever space remains. The arrow then points down to signal
                // that a click will collapse it.
                if (logExpanded) {
                    playBackgroundAnimation();
                    osContentLayout.setVisibility(View.GONE);
                    logContentDivider.setVisibility(View.VISIBLE);
                    logArrow.setImageDrawable(getDrawable(R.drawable.ic_arrow_down));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    logRootLayout.setLayoutParams(params);
                    logRootLayout.requestLayout();

                } else {
                    // After collapsing, the divider is hidden and the arrow points up again.
                    logContentDivider.setVisibility(View.GONE);
                    logArrow.setImageDrawable(getDrawable(R.drawable.ic_arrow_up));
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Handles a manual check. Both the enterprise update policy and network availability must pass
     * before the presenter is asked. No network shows a dialog. A policy refusal shows the
     * no-update state without contacting the server.
     */
    private void checkForUpdate() {
        boolean canUpdate = DeviceUpdateManager.isUpdateAvailableForManual(appContext);
        if (networkMonitor.isNetworkAvailable()) {
            if (canUpdate) {
                showCheckingView();
                checkPresenter.checkUpdate();
            } else {
                Log.w(LOG_TAG, "checkUpdate can not update for update policy.");
                showNoUpdateView();
            }
        } else {
            showMessageDialog(getString(R.string.system_update_no_network));
        }
    }

    /**
     * FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, so the layout can
     * draw behind the system bars.
     */
    private void setupWindowFlags() {
        Window window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
    }

    /**
     * Uses the activity's own toolbar as the action bar and shows the up arrow.
     * onOptionsItemSelected handles that arrow through android.R.id.home.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_check_update, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the app-upgrade menu item only when some activity handles the upgrader action. In that
     * case the item is retitled with the upgrader package's own app name.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final Intent intent = new Intent("action.oneplus.appupgrader");
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> ril = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);

        // No matching activity means the item is removed, so launchAppUpgrader is never offered
        // without a target.
        if (ril == null || ril.size() == 0) {
            menu.removeItem(R.id.app_upgrade);
        } else {
            upgradeMenuItem = menu.findItem(R.id.app_upgrade);
            try {
                // Opens the other package's resources to read its label. NameNotFoundException is
                // thrown if that package is not installed.
                Context oppUpdateContext = this.createPackageContext("com.ixlalor.appupgrader", 0);
                if (oppUpdateContext != null) {
                    Resources resources = oppUpdateContext.getResources();
                    String appTitle = null;
                    // getIdentifier returns 0 when the name does not exist. getString(0) then
                    // throws Resources.NotFoundException, which the catch below handles, and the
                    // default menu title stays.
                    appTitle = resources.getString(getResourceId(resources, "com.ixlalor.appupgrader", "string",
                            "app_name"));
                    // An empty title is ignored, so the item keeps the title from the menu XML.
                    if (!TextUtils.isEmpty(appTitle)) {
                        if (upgradeMenuItem != null) {
                            upgradeMenuItem.setTitle(appTitle);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Looks up a resource id by name in another package's resource table. It returns 0 if nothing
     * matches.
     */
    private int getResourceId(Resources res, String packageName, String type, String name) {
        int id = res.getIdentifier(name, type, packageName);
        return id;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The close transition is set right after finish() so that the exit uses these
                // animations instead of the default ones.
                finish();
                overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
                return true;

            case R.id.update_settings:
                Intent intent = new Intent(this, OpSetting.class);
                // CLEAR_TOP reuses an existing settings activity in the task instead of stacking a
                // new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;

            case R.id.app_upgrade:
                launchAppUpgrader();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the upgrader through its implicit action. If nothing resolves, or the launch fails
     * for any other reason, the error is only logged.
     */
    private void launchAppUpgrader() {
        try {
            Intent intent = new Intent();
            intent.setAction("action.oneplus.appupgrader");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, e.toString());
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Handles the permission gate and then builds and cross-wires the two presenters. Each
     * presenter holds a reference to the other, so neither works alone.
     */
    private void initPresenters() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Opening from a notification resets the stored check counter to 0.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            sharedPreferences.edit().putInt("pref_check_update_count", 0).apply();
        }
        boolean isAllow = sharedPreferences.getBoolean("pref_permission_is_allow", false);
        boolean isFeatureSupported = getPackageManager().hasSystemFeature("oem.ctaSwitch.support");
        // The gate applies only when the device declares this system feature and the user has not
        // yet allowed it. An allowPermission extra on the intent bypasses it, presumably for the
        // return path from the permission screen.
        if (!isAllow && isFeatureSupported) {
            if (!getIntent().getBooleanExtra("allowPermission", false)) {
                startActivity(new Intent(this, ShowPermissionActivity.class));
                // finish() does not stop this method. The presenters below are still created, so
                // onResume, onStop and onDestroy find them non-null.
                finish();
            }
        }

        // The check presenter needs the application object, which must therefore be an
        // OTApplication or this cast fails.
        checkPresenter = new CheckUpdatePresenter((OTApplication) getApplication(),
                this);
        downloadPresenter = new CheckUpdateWizardPresenter(this);
        ((CheckUpdatePresenter) checkPresenter).setDownloadController(downloadPresenter);
        ((CheckUpdateWizardPresenter) downloadPresenter).setCallback(checkPresenter);
    }

    /**
     * The in-progress check state: the OS-version block is shown with "checking" text, and the
     * download area, notes and check button are hidden until a result arrives.
     */
    @Override
    public void showCheckingView() {
        osVersionLayout.setVisibility(View.VISIBLE);
        downloadLayout.setVisibility(View.GONE);
        updateLogLayout.setVisibility(View.GONE);
        checkStateText.setText(R.string.system_update_checking);
        checkUpdateButton.setVisibility(View.GONE);
    }

    /**
     * Reuses the no-update layout, then shows the retry message and the check button so the user
     * can try again. The local-notes panel is hidden.
     */
    @Override
    public void showCheckFailedView() {
        showNoUpdateLayout();
        checkStateText.setText(R.string.check_failed_retry);
        checkUpdateButton.setVisibility(View.VISIBLE);
        logDetailLayout.setVisibility(View.GONE);
    }

    /**
     * Local release notes are rebuilt only while the panel is collapsed. Rebuilding also resets
     * the panel height to 0, which would snap an open panel shut.
     */
    @Override
    public void showNoUpdateView() {
        showNoUpdateLayout();
        if (!logExpanded) {
            showLocalOtaLogs();
        }
    }

    /**
     * The common base for the no-update, check-failed and no-network states. It shows the
     * OS-version content and hides the animation, the download area, the online notes and the
     * check button.
     */
    private void showNoUpdateLayout() {
        osVersionLayout.setVisibility(View.VISIBLE);
        osContentLayout.setVisibility(View.VISIBLE);
        otaAnimation.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.GONE);
        updateLogLayout.setVisibility(View.GONE);
        checkStateText.setText(R.string.ota_no_update);
        checkUpdateButton.setVisibility(View.GONE);
    }

    /**
     * Builds the collapsed notes panel from release notes saved under the current display version.
     * It also computes logMaxHeight, the height the panel expands to.
     */
    private void showLocalOtaLogs() {
        AppPreferences appPreferences = new AppPreferences(this);
        // A null default makes a missing entry look the same as an empty one. Both skip parsing.
        String localLogString = appPreferences.getStringOrDefault(DeviceInfoUtils.getDisplayVersion(), null);
        List<ReleaseNoteParser.ReleaseNoteSection> sectionList = null;
        if (!TextUtils.isEmpty(localLogString)) {
            try {
                sectionList = ReleaseNoteParser.parse(localLogString);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error(LOG_TAG, "showLocalOtaLogs error while parse local logs strings.");
            }
        }

        // A parse failure, an empty parse or missing notes all fall back to the generic
        // local-package info view inside the panel.
        if (sectionList == null || sectionList.isEmpty()) {
            showLocalPackageLog(logRootLayout);
            return;
        }

        // Clearing first keeps repeated calls from stacking duplicate items.
        logContentLayout.removeAllViews();
        View logContentHeader = inflater.inflate(R.layout.layout_ota_log_item_header, null);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        logContentLayout.addView(logContentHeader, headerParams);

        for (int i = 0; i < sectionList.size(); i++) {
            boolean isLastItem = false;
            // A trailing type-1 section is a link. When one exists, the item just before it counts
            // as last and loses its divider. For example, with 4 sections ending in a link,
            // isLastItem is true at i=2. With 4 ordinary sections, it is true at i=3.
            ReleaseNoteParser.ReleaseNoteSection lastSection = sectionList.get(sectionList.size() - 1);
            if (lastSection.getType() == 1) {
                isLastItem = i == sectionList.size() - 2;
            } else {
                isLastItem = i == sectionList.size() - 1;
            }

            View logItem = buildLogItem(sectionList.get(i), isLastItem);
            LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            // Only a trailing link item gets these margins. The extra bottom margin keeps it clear
            // of the bottom of the expanded panel.
            if (i == sectionList.size() - 1 && (sectionList.get(sectionList.size() - 1).getType() == 1)) {
                // the last item is a link: give it an extra bottom margin
                int extraMargin = (int) appContext.getResources().getDimension(R.dimen.oneplus_opbackup_margin_72);
                int horizontalMargin = (int) appContext.getResources().getDimension(R.dimen.op_log_header_margin);
                itemParam.setMargins(horizontalMargin, 0, horizontalMargin, extraMargin);
            }
            logContentLayout.addView(logItem, itemParam);
        }
        logDetailLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) logRootLayout.getLayoutParams();
        // Starts the panel collapsed at height 0. toggleLogExpanded grows it from there.
        layoutParams.height = 0;
        logRootLayout.setLayoutParams(layoutParams);
        logRootLayout.requestLayout();

        // The usable height is the content view's current height minus one button height. With a
        // navigation bar, the same button-height amount is subtracted a second time.
        int buttonHeight = CommonUtils.dipToPx(appContext.getResources().getDimension(R.dimen.op_log_button_height), getResources());
        logMaxHeight = contentView.getHeight() - buttonHeight;
        if (hasNavigationBar) {
            int navigatorBarHeight = CommonUtils.dipToPx(appContext.getResources().getDimension(R.dimen.op_log_button_height), getResources());
            logMaxHeight = logMaxHeight - navigatorBarHeight;
        }

    }

    /**
     * The update-available state shows the animation, the download area with the total size and
     * the start-download button, then fills the online notes.
     */
    @Override
    public void showNewVersionView(String currentState, String totalSize, List<ReleaseNoteParser.ReleaseNoteSection> releaseNoteSections) {
        otaAnimation.setVisibility(View.VISIBLE);
        osVersionLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        downloadProgressBar.setVisibility(View.GONE);
        stateTipText.setText(getString(R.string.update_size));
        totalSizeText.setVisibility(View.VISIBLE);
        downloadSizeText.setVisibility(View.GONE);
        abUpdateActionButton.setVisibility(View.GONE);

        // A null or empty argument keeps whatever text is already displayed.
        if (currentState != null && !"".equals(currentState)) {
            currentStateText.setText(currentState);
        }

        if (totalSize != null && !"".equals(totalSize)) {
            totalSizeText.setText(totalSize);
        }

        controlDownloadButton.setVisibility(View.VISIBLE);
        controlDownloadButton.setEnabled(true);
        // A/B-capable devices get the A/B wording for the same start action.
        if (SystemUtils.isAbUpdateSupported()) {
            controlDownloadButton.setText(R.string.str_abupdate_start_download);
        } else {
            controlDownloadButton.setText(R.string.system_update_download);
        }
        showUpdateLogs(releaseNoteSections);
    }

    /**
     * Inflates one note row. Type 1 becomes a tappable link row. Every other type becomes a titled
     * row whose items are joined one per line. Type 2 swaps the normal icon for a star.
     */
    @NonNull
    private View buildLogItem(ReleaseNoteParser.ReleaseNoteSection item,
                              boolean isLastItem) {
        if (item.getType() == 1) {
            View linkLayout = inflater.inflate(R.layout.layout_ota_log_item_link, null);
            TextView logLinkText = linkLayout.findViewById(R.id.log_link);
            // LinkMovementMethod is what makes the linkified spans respond to taps.
            logLinkText.setText(ReleaseNoteParser.linkifyText(item.getContent()));
            logLinkText.setMovementMethod(LinkMovementMethod.getInstance());
            return linkLayout;
        }

        View logItemView = inflater.inflate(R.layout.layout_ota_log_item, null);
        ImageView logIconView = logItemView.findViewById(R.id.iv_log_icon);
        ImageView logStarIconView = logItemView.findViewById(R.id.iv_log_icon_star);
        View logDividerView = logItemView.findViewById(R.id.iv_log_divider);
        TextView logContentText = logItemView.findViewById(R.id.log_content);
        TextView logTitleText = logItemView.findViewById(R.id.log_title);
        if (!TextUtils.isEmpty(item.getTitle())) {
            logTitleText.setText(item.getTitle());
        }

        // Each item ends with a newline, so three items produce three lines followed by a trailing
        // line break.
        if (item.getItems() != null && !item.getItems().isEmpty()) {
            StringBuilder content = new StringBuilder();
            for (String line :
                    item.getItems()) {
                content.append(line);
                content.append("\n");
            }
            logContentText.setText(content.toString());
        }
        if (isLastItem) {
            // INVISIBLE rather than GONE keeps the row's height the same as rows that show the
            // divider.
            logDividerView.setVisibility(View.INVISIBLE);
        }

        switch (item.getType()) {
            case 0:
                break;

            case 2:
                logIconView.setVisibility(View.GONE);
                logStarIconView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
        return logItemView;
    }

    /**
     * Fills the online notes area. When no sections exist, the generic local-package info view
     * takes the place of the list.
     */
    @Override
    public void showUpdateLogs(List<ReleaseNoteParser.ReleaseNoteSection> releaseNoteSections) {
        updateLogLayout.setVisibility(View.VISIBLE);
        if (releaseNoteSections == null || releaseNoteSections.isEmpty()) {
            logOnlineLayout.setVisibility(View.GONE);
            noLogOnlineLayout.setVisibility(View.VISIBLE);
            showLocalPackageLog(noLogOnlineLayout);
            return;
        }
        noLogOnlineLayout.setVisibility(View.GONE);
        logOnlineLayout.setVisibility(View.VISIBLE);
        // Clearing first means that both showNewVersionView and showInstallCompletedView can call
        // this repeatedly without duplicating rows.
        logOnlineLayout.removeAllViews();
        for (int i = 0; i < releaseNoteSections.size(); i++) {
            boolean isLastItem;
            ReleaseNoteParser.ReleaseNoteSection lastSection = releaseNoteSections.get(releaseNoteSections.size() - 1);
            if (lastSection.getType() == 1) {
                isLastItem = i == releaseNoteSections.size() - 2;
            } else {
                isLastItem = i == releaseNoteSections.size() - 1;
            }

            View logItem = buildLogItem(releaseNoteSections.get(i), isLastItem);
            LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // A trailing link gets only horizontal margins here, unlike the local panel, which
            // also adds a bottom margin.
            if (i == releaseNoteSections.size() - 1 && (releaseNoteSections.get(releaseNoteSections.size() - 1).getType() == 1)) {
                int horizontalMargin = (int) appContext.getResources().getDimension(R.dimen.op_log_header_margin);
                itemParam.setMargins(horizontalMargin, 0, horizontalMargin, 0);
            }
            logOnlineLayout.addView(logItem, itemParam);
        }
    }

    /**
     * Replaces the given container's children with the single centered local-package info view.
     */
    private void showLocalPackageLog(LinearLayout localLog) {
        localLog.removeAllViews();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        param.gravity = Gravity.CENTER;
        localLog.addView(inflater.inflate(R.layout.ab_update_local_package_log_info, null), param);
    }

    /**
     * The base no-update layout with the no-network text in place of "no update".
     */
    @Override
    public void showNoNetworkView() {
        showNoUpdateLayout();
        checkStateText.setText(R.string.system_update_no_network);
    }

    /**
     * The active-download state: the size/progress row replaces the total size, and the download
     * button becomes a pause button.
     */
    @Override
    public void showDownloadingView() {
        osVersionLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        updateLogLayout.setVisibility(View.VISIBLE);
        totalSizeText.setVisibility(View.GONE);
        downloadSizeText.setVisibility(View.VISIBLE);
        downloadProgressBar.setVisibility(View.VISIBLE);

        controlDownloadButton.setText(R.string.str_pause_download_new);
        controlDownloadButton.setVisibility(View.VISIBLE);
        controlDownloadButton.setEnabled(true);
        abUpdateActionButton.setVisibility(View.GONE);
        currentStateText.setText(R.string.notification_downloading);
        stateTipText.setVisibility(View.VISIBLE);
        stateTipText.setText(getString(R.string.download_progress));
    }

    /**
     * The bar takes the given progress value, and the text is shown as given, for example the
     * output of formatProgressText.
     */
    @Override
    public void updateDownloadProgress(int progress, String downloadText) {
        downloadProgressBar.setProgress(progress);
        downloadSizeText.setText(downloadText);
    }

    /**
     * The ready-to-download state. A null or empty value keeps the current state text. The button
     * is enabled first, then disabled again if the device is offline, which also replaces the
     * state text with the no-network reason.
     */
    @Override
    public void showDownloadView(String value) {
        if (value != null && !"".equals(value)) {
            currentStateText.setText(value);
        }
        abUpdateActionButton.setVisibility(View.GONE);
        controlDownloadButton.setVisibility(View.VISIBLE);
        controlDownloadButton.setEnabled(true);
        if (SystemUtils.isAbUpdateSupported()) {
            controlDownloadButton.setText(R.string.str_abupdate_start_download);
        } else {
            controlDownloadButton.setText(R.string.system_update_download);
        }
        if (networkMonitor.isNetworkAvailable()) {
            controlDownloadButton.setEnabled(true);
        } else {
            currentStateText.setText(getString(R.string.download_fail_by_no_network));
            controlDownloadButton.setEnabled(false);
        }
    }

    /**
     * The paused state offers "continue". The button stays enabled only while the network is
     * available.
     */
    @Override
    public void showDownloadPausedView() {
        abUpdateActionButton.setVisibility(View.GONE);
        controlDownloadButton.setVisibility(View.VISIBLE);
        if (SystemUtils.isAbUpdateSupported()) {
            controlDownloadButton.setText(R.string.str_abupdate_continue_download);
        } else {
            controlDownloadButton.setText(R.string.continue_to_download);
        }

        if (networkMonitor.isNetworkAvailable()) {
            currentStateText.setText(R.string.download_state_update_paused);
            controlDownloadButton.setEnabled(true);
        } else {
            currentStateText.setText(getString(R.string.download_fail_by_no_network));
            controlDownloadButton.setEnabled(false);
        }
    }

    /**
     * Finishing diverges by device. A/B devices hide the download button and show the install
     * label on the action button, which buttonClickListener maps to installUpdate. Other devices
     * relabel the download button "update now" and leave the action to the presenter.
     */
    @Override
    public void showDownloadFinishedView() {
        if (SystemUtils.isAbUpdateSupported()) {
            controlDownloadButton.setVisibility(View.GONE);
            currentStateText.setText(R.string.system_update_download_finish);
            abUpdateActionButton.setText(R.string.str_abupdate_install_update);
            abUpdateActionButton.setVisibility(View.VISIBLE);
            abUpdateActionButton.setEnabled(true);
        } else {
            abUpdateActionButton.setVisibility(View.GONE);
            currentStateText.setText(R.string.system_update_download_finish);
            controlDownloadButton.setText(R.string.system_update_now);
            controlDownloadButton.setEnabled(true);
            controlDownloadButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The retry label is set on the download button, so the retry click goes to the presenter
     * through onDownloadButtonClicked. Offline, the button is shown but disabled.
     */
    @Override
    public void showDownloadFailedView(String text) {
        Log.d(LOG_TAG, "showDownloadFailedView");
        abUpdateActionButton.setVisibility(View.GONE);
        controlDownloadButton.setEnabled(true);
        controlDownloadButton.setVisibility(View.VISIBLE);
        controlDownloadButton.setText(R.string.download_retry);
        currentStateText.setVisibility(View.VISIBLE);
        if (text != null && !"".equals(text)) {
            currentStateText.setText(text);
        }
        if (!networkMonitor.isNetworkAvailable()) {
            controlDownloadButton.setEnabled(false);
        } else {
            controlDownloadButton.setEnabled(true);
        }
    }

    @Override
    public void onVerifyPackage() {
        showReadyToUpgradeView();
    }

    /**
     * The verifying state shows the progress row. Both buttons become INVISIBLE rather than GONE,
     * so the layout keeps their space and does not jump.
     */
    @Override
    public void showReadyToUpgradeView() {
        osVersionLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        updateLogLayout.setVisibility(View.VISIBLE);
        downloadProgressBar.setVisibility(View.VISIBLE);
        totalSizeText.setVisibility(View.GONE);
        downloadSizeText.setVisibility(View.VISIBLE);
        resetProgress();
        currentStateText.setVisibility(View.VISIBLE);
        currentStateText.setText(R.string.ready_to_upgrade);
        controlDownloadButton.setVisibility(View.INVISIBLE);
        abUpdateActionButton.setVisibility(View.INVISIBLE);
    }

    /**
     * A successful verification shows the same state as a finished download.
     */
    @Override
    public void showVerifiedView() {
        showDownloadFinishedView();
    }

    @Override
    public void showVerifyFailedView() {
        currentStateText.setText(R.string.verify_fail);
        controlDownloadButton.setVisibility(View.VISIBLE);
        controlDownloadButton.setEnabled(true);
        controlDownloadButton.setText(R.string.download_retry);
    }

    /**
     * The A/B install state: the progress row shows install progress, and both buttons are hidden
     * so no action is possible mid-install.
     */
    @Override
    public void showInstallingView() {
        osVersionLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        updateLogLayout.setVisibility(View.VISIBLE);
        totalSizeText.setVisibility(View.GONE);
        downloadSizeText.setVisibility(View.VISIBLE);
        controlDownloadButton.setVisibility(View.GONE);
        abUpdateActionButton.setVisibility(View.GONE);
        stateTipText.setVisibility(View.VISIBLE);
        stateTipText.setText(getString(R.string.install_progress));
        currentStateText.setText(R.string.str_abupdate_installing);
        downloadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Install done: the progress row is pinned to 100%. The action button is labelled reboot,
     * which buttonClickListener maps to rebootAsUpdateSuccess.
     */
    @Override
    public void showInstallCompletedView(List<ReleaseNoteParser.ReleaseNoteSection> sections) {
        osVersionLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        updateLogLayout.setVisibility(View.VISIBLE);
        totalSizeText.setVisibility(View.GONE);
        downloadSizeText.setVisibility(View.VISIBLE);
        stateTipText.setVisibility(View.VISIBLE);
        stateTipText.setText(getString(R.string.install_progress));
        controlDownloadButton.setVisibility(View.GONE);
        abUpdateActionButton.setVisibility(View.VISIBLE);
        abUpdateActionButton.setText(R.string.str_abupdate_reboot);
        currentStateText.setText(R.string.str_abupdate_install_completed);
        downloadProgressBar.setProgress(100);
        downloadSizeText.setText("100%");
        showUpdateLogs(sections);
    }

    /**
     * Progress ticks re-assert the full installing state each time, so the screen stays consistent
     * even if another state was shown in between.
     */
    @Override
    public void updateInstallProgress(int progress, String text) {
        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadProgressBar.setProgress(progress);
        downloadSizeText.setVisibility(View.VISIBLE);
        downloadSizeText.setText(text);
        controlDownloadButton.setVisibility(View.GONE);
        abUpdateActionButton.setVisibility(View.GONE);
        currentStateText.setText(R.string.str_abupdate_installing);
        stateTipText.setVisibility(View.VISIBLE);
        stateTipText.setText(getString(R.string.install_progress));
    }

    /**
     * Reports the failed retry, then when online restarts from a fresh check and resets the A/B
     * update manager. That immediately replaces the state just set with the checking view.
     * Offline, it falls to the no-network view instead.
     */
    @Override
    public void showRetryFailedView() {
        showLongToast(getString(R.string.str_abupdate_retry_failed));
        abUpdateActionButton.setVisibility(View.GONE);
        controlDownloadButton.setVisibility(View.VISIBLE);
        controlDownloadButton.setText(R.string.str_abupdate_start_download);
        currentStateText.setText(R.string.str_abupdate_retry_failed);
        downloadProgressBar.setVisibility(View.VISIBLE);

        if (networkMonitor.isNetworkAvailable()) {
            showCheckingView();
            checkPresenter.checkUpdate();
            ABUpdateManager.getInstance(this).reset();
        } else {
            showNoNetworkView();
        }

    }

    /**
     * A retryable install failure. The action button is labelled "try again", which
     * buttonClickListener maps to installUpdate.
     */
    @Override
    public void showInstallFailedView() {
        osVersionLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        updateLogLayout.setVisibility(View.VISIBLE);
        controlDownloadButton.setVisibility(View.GONE);
        abUpdateActionButton.setVisibility(View.VISIBLE);
        abUpdateActionButton.setEnabled(true);
        abUpdateActionButton.setText(R.string.str_abupdate_try_again);
        currentStateText.setText(R.string.str_abupdate_install_failed);
        downloadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * A final install failure. Both buttons are hidden, so the screen offers no action.
     */
    @Override
    public void showInstallFailedNoRetryView() {
        osVersionLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        updateLogLayout.setVisibility(View.VISIBLE);
        controlDownloadButton.setVisibility(View.GONE);
        abUpdateActionButton.setVisibility(View.GONE);
        currentStateText.setText(R.string.str_abupdate_install_failed);
        downloadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Re-shows the update-available state so the user can download again, then explains why with a
     * dialog.
     */
    @Override
    public void showPackageMissingView(String version,
                                       String total, List<ReleaseNoteParser.ReleaseNoteSection> sectionList) {
        showNewVersionView(version, total, sectionList);
        showMessageDialog(getString(R.string.upgrade_package_not_exist));
    }

    @Override
    public void setOsVersion(String version) {
        osVersionText.setText(version);
    }

    @Override
    public void setDownloadButtonText(String value) {
        controlDownloadButton.setText(value);
    }

    @Override
    public void setDownloadButtonTextRes(int text) {
        controlDownloadButton.setText(text);
    }

    @Override
    public void setTotalSizeText(String value) {
        totalSizeText.setText(value);
    }

    /**
     * Shows a one-button message. The alive check avoids showing a window for an activity that is
     * finishing or destroyed. Only the OK button closes it, because back-press and outside taps
     * are disabled.
     */
    @Override
    public void showMessageDialog(String value) {
        if (!isActivityAlive()) {
            return;
        }
        dismissDialog();

        dialog = new AlertDialog.Builder(this).setTitle(CommonUtils.getDialogTitle(this)).setMessage(value).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Asks before downloading over mobile data. Only the positive button tells the presenter to
     * continue. Cancel just closes the dialog.
     */
    @Override
    public void showMobileNetworkDialog() {
        if (!isActivityAlive()) {
            return;
        }
        dismissDialog();

        // Devices that support 5G get the 5G-specific warning text.
        String tip = CommonUtils.is5gSupported() ? getString(R.string.network_tip_5g) : getString(
                R.string.network_tip);
        dialog = new AlertDialog.Builder(this).setTitle(CommonUtils.getDialogTitle(this)).setMessage(tip).setPositiveButton(R.string.continue_to_download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CheckUpdateActivity2.this.checkPresenter.continueDownloadOnMobileNetwork();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
        // Runs after show(), so it works on the dialog's own buttons as displayed.
        configureDialogButton(dialog);
    }

    @Override
    public void showSystemAlertDialog() {
        if (!isActivityAlive()) {
            return;
        }
        dismissDialog();
        // The insufficient-space dialog is built and shown by SystemUtils. It is kept here so
        // dismissDialog can close it.
        dialog = SystemUtils.showInsufficientSpaceDialog(this);
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void showShortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLongToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The gate used by each dialog method.
     */
    private boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    private void proceedWithWizard() {
        checkPresenter.onWizardChecked();
    }


    /**
     * Both the "data available" and "no data" outcomes continue the same way. Only an error,
     * handled below, can stop the flow.
     */
    @Override
    public void onWizardDataAvailable() {
        Log.i(LOG_TAG, "has update wizard data");
        proceedWithWizard();
    }

    @Override
    public void onNoWizardData() {
        Log.i(LOG_TAG, "no update wizard data");
        proceedWithWizard();
    }

    /**
     * A wizard-data error is tolerated when online. Offline, the flow stops on the no-network
     * view.
     */
    @Override
    public void onWizardDataError() {
        Log.i(LOG_TAG, "check update wizard data error");
        if (networkMonitor.isNetworkAvailable()) {
            proceedWithWizard();
        } else {
            showNoNetworkView();
        }
    }

    /**
     * Turns byte counts into display text, for example "written / total", and forwards them with
     * the percent to updateDownloadProgress.
     */
    @Override
    public void onDownloadProgress(int progress, long writeSize, long totalSize) {
        updateDownloadProgress(progress, formatProgressText(writeSize, totalSize));
    }

    @Override
    public void onDownloadSuccess() {
        Log.d(LOG_TAG, "showDownloadWizardSuccessView");
        resetProgress();
    }

    @Override
    public void onWizardDownloadStarted() {
    }

    @Override
    public void onWizardDownloadPaused() {
        showDownloadPausedView();
    }

    /**
     * Any wizard download failure is presented with the no-network reason text.
     */
    @Override
    public void onDownloadFailed() {
        showDownloadFailedView(getString(R.string.download_fail_by_no_network));
    }

    private void resetProgress() {
    }

    /**
     * Only at the largest display zoom, clears the start-side padding of the positive button. In
     * right-to-left layouts the right padding becomes 0 and the left takes the old right value.
     * Otherwise only the left padding becomes 0.
     */
    private void configureDialogButton(AlertDialog dialog) {
        if (!CommonUtils.isLargestScreenZoom(this)) {
            return;
        }

        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (CommonUtils.isRtl(this)) {
            button.setPadding(button.getPaddingRight(), button.getPaddingTop(), 0, button.getPaddingBottom());
        } else {
            button.setPadding(0, button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
        }
        button.requestLayout();
    }

    /**
     * Both sizes go through SystemUtils.formatSize before being placed into the two-argument
     * progress string.
     */
    private String formatProgressText(long writeSize, long totalSize) {
        return getString(R.string.str_download_progress_text, SystemUtils.formatSize(writeSize), SystemUtils.formatSize(totalSize));
    }

    /**
     * The click handler for abUpdateActionButton. It chooses an action by comparing the button's
     * visible label with string resources, so changing the label set by a state method, or a
     * translation that makes two labels equal, changes which branch runs.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (!(view instanceof TextView)) {
                return;
            }
            TextView button = (TextView) view;
            // Both guards return without action when the view is not a TextView or has no text.
            if (button.getText() == null) {
                return;
            }

            String text = button.getText().toString();
            if (getString(R.string.str_abupdate_reboot).equals(text)) {
                Log.d(LOG_TAG, "button--> reboot");
                SystemUtils.rebootAsUpdateSuccess(getApplicationContext());
            } else if (getString(R.string.str_abupdate_try_again).equals(text)) {
                Log.d(LOG_TAG, "button--> retry");
                // Retry and install both call installUpdate, but only on A/B-capable devices.
                // Otherwise the click does nothing.
                if (SystemUtils.isAbUpdateSupported()) {
                    checkPresenter.installUpdate();
                }
            } else if (getString(R.string.download_retry).equals(text)) {
                Log.d(LOG_TAG, "button--> download again");
                checkPresenter.retryDownload();
            } else if (getString(R.string.str_abupdate_install_update).equals(text)) {
                Log.d(LOG_TAG, "button--> install_update");
                if (SystemUtils.isAbUpdateSupported()) {
                    checkPresenter.installUpdate();
                }
            }
        }
    };

    /**
     * Makes the Lottie view visible and starts it from its current progress.
     */
    @Override
    public void playBackgroundAnimation() {
        otaAnimation.setVisibility(View.VISIBLE);
        otaAnimation.playAnimation();
    }

    @Override
    public void updateDownloadedSize(long downloadedSize) {
    }

    @Override
    public void onDownloadStarted() {

    }

    @Override
    public void onCheckStarted() {

    }

}
