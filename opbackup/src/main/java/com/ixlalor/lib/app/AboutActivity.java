package com.ixlalor.lib.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.lib.util.ActivityUtils;
import com.ixlalor.lib.util.AppUtils;
import com.ixlalor.lib.widget.actionbar.Toolbar;
import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.resources.R;

import java.util.Calendar;

public class AboutActivity extends Activity {

  private static final String TAG = "AboutActivity";

  private static final boolean IS_LEGAL_LINK_ENABLED = true;

  /**
   * Passed as the "url" extra to PrivacyOnLineActivity, which loads it, on the online branch of
   * gotoPrivacy.
   */
  private static final String PRIVACY_POLICY_URL = "https://www.vendor.example/global/legal/privacy-policy";

  private Toolbar toolbar;

  private TextView appNameView;
  private ImageView appIconView;
  private TextView appVersionView;
  private TextView rightsReservedView;
  private OPButton termsButton;
  private OPButton privacyButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.about_activity);

    toolbar = findViewById(R.id.action_bar);
    // Makes the layout's toolbar the action bar, so getActionBar below returns it and the home
    // arrow reaches onOptionsItemSelected as android.R.id.home.
    setActionBar(toolbar);
    getActionBar().setDisplayHomeAsUpEnabled(true);

    // init views
    initViews();
    // bind app text and image
    bindAppInfo();
    // bind copyright year
    bindCopyrightYear();
    // setup special logo layout
    setupLottiePanel(findViewById(R.id.lottie_panel));
    // setup release note
    setupReleaseNote(findViewById(R.id.release_note_panel));
  }

  @Override
  protected void onResume() {
    super.onResume();
    ActivityUtils.onActivityResumed(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    // The home arrow acts like Back; the item is still passed to super, whose result is returned.
    switch (id) {
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Must run before bindAppInfo and setupLottiePanel, which dereference the fields set here. The
   * terms button and its spacer both follow isTermsButtonVisible, which is false by default, so
   * both are GONE unless an override returns true.
   */
  private void initViews() {
    appNameView = findViewById(R.id.app_name);
    appIconView = findViewById(R.id.app_icon);
    appVersionView = findViewById(R.id.app_version);
    rightsReservedView = findViewById(R.id.app_right_reserved);
    termsButton = findViewById(android.R.id.button1);
    privacyButton = findViewById(android.R.id.button2);

    // terms button
    termsButton.setVisibility(isTermsButtonVisible() ? View.VISIBLE : View.GONE);

    View buttonSpace = findViewById(R.id.button_space);
    buttonSpace.setVisibility(isTermsButtonVisible() ? View.VISIBLE : View.GONE);
  }

  /**
   * A null name or version, or an icon id of 0, leaves that view as the layout set it.
   */
  private void bindAppInfo() {
    // app name
    String appName = AppUtils.getAppName(this);
    if (appName != null) {
      appNameView.setText(appName);
    }

    // app version
    String appVersion = AppUtils.getAppVersion(this);
    if (appVersion != null) {
      appVersionView.setText(getString(R.string.about_app_version_text, appVersion));
    }

    // app icon
    int iconResId = AppUtils.getAppIconRes(this);
    if (iconResId != 0) {
      appIconView.setImageResource(iconResId);
    }
  }

  /**
   * Reads the year from the device clock in the default time zone once, in onCreate, and formats
   * it into the rights-reserved string.
   */
  private void bindCopyrightYear() {
    // copyright
    int copyrightYear = Calendar.getInstance().get(Calendar.YEAR);
    rightsReservedView.setText(
            getString(R.string.about_app_right_reserved, copyrightYear));
  }

  public Intent getTermsIntent() {
    return null;
  }

  public Intent getPrivacyIntent() {
    return null;
  }

  public boolean isTermsButtonVisible() {
    return false;
  }

  /**
   * The view argument is unused. A null intent starts nothing, and an intent no activity can
   * handle is logged instead of crashing.
   */
  public void gotoTermsService(View view) {
    try {
      Intent intent = getTermsIntent();
      if (intent != null) {
        startActivity(intent);
      }
    } catch (ActivityNotFoundException e) {
      Log.e(TAG, e + "  ");
      e.printStackTrace();
    }
  }

  /**
   * The online page is used only when isNetworkAvailable is true and the app uid is not
   * Process.SYSTEM_UID. Otherwise the result of getPrivacyIntent is started, and by default that
   * is null, so nothing opens.
   */
  public void gotoPrivacy(View view) {
    // show the online policy only with a network and when not running as the system uid
    if (AboutActivity.isNetworkAvailable(this) && getUid() != Process.SYSTEM_UID) {
      Intent intent = new Intent(this, PrivacyOnLineActivity.class);
      intent.putExtra("url", AboutActivity.PRIVACY_POLICY_URL);
      startActivity(intent);
    } else {
      try {
        Intent intent = getPrivacyIntent();
        if (intent != null) {
          startActivity(intent);
        }
      } catch (ActivityNotFoundException e) {
        Log.e(TAG, e + "  ");
        e.printStackTrace();
      }
    }
  }

  private int getUid() {
    ApplicationInfo info = getApplicationInfo();
    return info.uid;
  }

  /**
   * Reports true only when the ConnectivityManager exists and an active network is available. A
   * missing manager or no active network gives false.
   */
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) {
      return false;

    } else {

      NetworkInfo info = cm.getActiveNetworkInfo();
      return info != null && info.isAvailable();
    }
  }

  public boolean shouldHideLottiePanel() {
    return true;
  }

  /**
   * By default shouldHideLottiePanel is true, so the panel is GONE, the icon shows and the name is
   * placed below the icon. When it is false, the icon is hidden and the name sits below the panel.
   * The rule is changed in place on the name's layout params during onCreate, before the first
   * layout pass.
   */
  public void setupLottiePanel(FrameLayout lottiePanel) {
    lottiePanel.setVisibility(shouldHideLottiePanel() ? View.GONE : View.VISIBLE);

    boolean hideLottiePanel = shouldHideLottiePanel();
    appIconView.setVisibility(hideLottiePanel ? View.VISIBLE : View.GONE);

    RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams) appNameView.getLayoutParams();

    if (hideLottiePanel) {
      nameLayoutParams.addRule(RelativeLayout.BELOW, R.id.app_icon);
    } else {
      nameLayoutParams.addRule(RelativeLayout.BELOW, R.id.lottie_panel);
    }
  }

  /**
   * Called from onCreate with the release_note_panel view. The body is empty here, so the panel
   * keeps its layout-defined state.
   */
  public void setupReleaseNote(View releaseNote) {

  }
}
