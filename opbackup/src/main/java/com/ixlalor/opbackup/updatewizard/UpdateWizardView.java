/*
 * Binds the wizard layout to an UpdateWizardPresenter. The constructor creates the presenter,
 * looks up the banner, finish and skip views, and asks the presenter to load data for the current
 * OTA id. The presenter then calls back through the ViewActions methods to add banner pages, show
 * or hide the finish button, set its text and hand over a JumpInfo. By default, finish marks the
 * wizard complete and enters home. A JumpInfo that resolves to an activity turns finish into a
 * launch of that activity, and the skip button takes over the path to home.
 */
package com.ixlalor.opbackup.updatewizard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.updatewizard.entity.JumpInfo;
import com.ixlalor.opbackup.updatewizard.widget.BannerPage;
import com.ixlalor.opbackup.updatewizard.widget.OPBanners;
import com.ixlalor.opbackup.utils.AppTrackerUtil;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.SettingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpdateWizardView implements UpdateWizardContract.ViewActions {
    private static final String TAG = "UpdateWizardView";
    private Activity activity;
    private View rootView;
    private OPBanners banners;
    /**
     * Pages the presenter has added so far; every addPage hands the whole list to the banner
     * again.
     */
    private List<BannerPage> bannerList = new ArrayList<>();
    private OPButton finishButton;
    private OPButton skipButton;
    private UpdateWizardPresenter presenter;
    /**
     * JumpInfo data keys with a special meaning; every other key only becomes an intent extra.
     */
    private static final String DATA_URI_KEY = "data_uri";
    private static final String DATA_PACKAGE_NAME_KEY = "data_package_name";
    private static final String DATA_FINISH_BUTTON_NAME_KEY = "data_finish_button_name";

    public UpdateWizardView(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        // The presenter must exist before initViews, because initViews calls presenter.loadData.
        presenter = new UpdateWizardPresenter(this.activity, this);
        presenter.setFromWizard(true);
        initViews();
    }


    @Override
    public void addPage(BannerPage page) {
        // With n pages added one at a time, setViews runs n times, each time with the full list,
        // and auto scroll restarts each time.
        bannerList.add(page);
        banners.setBannersScrollListener(presenter);
        banners.setViews(bannerList, false);
        banners.startAutoScroll(0L);
    }

    private void initViews() {
        // Every view here must be found before loadData runs, because the presenter's callbacks
        // use these fields.
        banners = rootView.findViewById(R.id.opbanner);
        finishButton = rootView.findViewById(R.id.btn_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wizard is marked complete before leaving, on this path and on both jump
                // paths below.
                SettingUtils.displayUpdateWizardComplete(activity);
                presenter.enterHome();
            }
        });
        skipButton = rootView.findViewById(R.id.btn_skip);
        // Clears the list before loading, so the presenter's pages start from an empty list.
        bannerList.clear();
        presenter.loadData(UpdateWizardUtils.getCurrentOtaId());
    }

    @Override
    public void showFinishButton() {
        finishButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFinishButton() {
        finishButton.setVisibility(View.GONE);
    }

    @Override
    public void setActionText(String actionText) {
        finishButton.setText(actionText);
    }

    @Override
    public void showJumpInfo(JumpInfo info) {
        Log.d(TAG, "setFinishBtnClickJumpInfo ");
        // If info is null or has no action, the finish button keeps its home listener and skip
        // stays as it was.
        if (info == null) {
            return;
        }
        Log.d(TAG, "JumpInfo " + info.toString());
        if (TextUtils.isEmpty(info.getAction())) {
            Log.e(TAG, "setFinishBtnClickJumpInfo no intent action");
            return;
        }
        Intent intent = new Intent();
        intent.setAction(info.getAction());
        if (!TextUtils.isEmpty(info.getCategory())) {
            intent.addCategory(info.getCategory());
        }
        // This first check uses only the action and the optional category, before any package,
        // data or extras are set.
        if (CommonUtils.isIntentResolvable(activity, intent)) {
            skipButton.setVisibility(View.VISIBLE);
            // Skip takes over the home path. It is tracked with value 1, while a finish click on a
            // jump is tracked with 0.
            skipButton.setOnClickListener(v -> {
                AppTrackerUtil.sendKeyedIntEvent("updateguide_choice",
                        "click", 1);
                SettingUtils.displayUpdateWizardComplete(activity);
                presenter.enterHome();
            });
            bindFinishIntent(finishButton, info, intent);
        } else {
            // On this path the skip button stays in its layout state and finish keeps going home.
            Log.e(TAG, "FinishBtnClick, no activity found for intent:" + intent.toString());
        }
    }


    /**
     * 绑定按钮事件,所有参数存储在intent中
     */
    private void bindFinishIntent(OPButton button, JumpInfo info, final Intent intent) {
        // For example, data {data_package_name: "p", foo: "bar"} adds both entries as extras and
        // also calls setPackage("p").
        Map<String, String> map = info.getDatas();
        if (map != null && map.size() > 0) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                Log.i(TAG, "key:" + entry.getKey() + " value:" + entry.getValue());
                String value = entry.getValue();
                String key = entry.getKey();
                // Every entry becomes an extra, including the three special keys and entries with
                // an empty key or value.
                intent.putExtra(key, value);
                // The special meanings below apply only when both key and value are non-empty.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    //数据uri
                    if (TextUtils.equals(DATA_URI_KEY, key)) {
                        // Sets the intent's data URI, which narrows which activities can match.
                        intent.setData(Uri.parse(value));
                    } else if (TextUtils.equals(DATA_PACKAGE_NAME_KEY, key)) {
                        //设置包名
                        intent.setPackage(value);
                    } else if (TextUtils.equals(DATA_FINISH_BUTTON_NAME_KEY, key)) {
                        //按钮名称
                        if (button != null) {
                            // Changes the label before the second resolve check, so the label
                            // stays changed even if that check fails.
                            button.setText(value);
                        }
                    }
                } else {
                    continue;
                }
            }
        }
        // package and data uri may leave no activity for the intent
        if (!CommonUtils.isIntentResolvable(activity, intent)) {
            Log.e(TAG, "FinishBtnClick, no activity found for intent:" + intent.toString());
            return;
        }

        finishButton.setOnClickListener(v -> {
            AppTrackerUtil.sendKeyedIntEvent("updateguide_choice", "click", 0);
            SettingUtils.displayUpdateWizardComplete(activity);
            Log.w(TAG, "startActivity ");
            // NEW_TASK is added at click time. Later clicks add the same flag again, which changes
            // nothing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
            // OTApplication.exitApp runs 150 ms later on the view's thread, after startActivity
            // and finish have returned.
            rootView.postDelayed(() -> OTApplication.exitApp(), 150L);
        });
    }

}
