/*
 * Drives the update wizard's page viewer and its post-update overlay under Robolectric, using
 * wizard data saved through UpdateWizardDataManager for the current OTA id. Each test saves a JSON
 * list of pages, builds an activity and idles the main looper so the loaded data reaches the
 * views, then checks page count, text, visibility or finishing. setUp runs async tasks inline,
 * sets the global SKU flag and writes a small PNG that every page points at. tearDown undoes all
 * three and restores the default locale.
 */
package com.ixlalor.opbackup.updatewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.updatewizard.db.UpdateWizardDataManager;
import com.ixlalor.opbackup.updatewizard.widget.OPBanners;
import com.ixlalor.opbackup.utils.SettingUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

/**
 * The "new features" viewer builds one page per known template, in the device's Chinese variant
 * (else English), and drops pages meant for another region.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardPagesTest {

    /**
     * Wizard directory for the current OTA id: created in setUp, emptied and removed in tearDown.
     */
    private File dir;
    /**
     * Default locale saved before a test changes it, so tearDown can put it back.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work on the calling thread, so data loading is done by the time the tests
        // idle the looper; undone by reset() in tearDown.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Cleared in tearDown so the region does not carry over into other tests in the same JVM.
        System.setProperty("device.profile.OP_FEATURE_SKU_GLOBAL", "true"); // region O2
        locale = Locale.getDefault();
        // getWizardDir takes the same id that save() stores data under, so the image sits with
        // that version's pages.
        dir = new File(UpdateWizardUtils.getWizardDir(UpdateWizardUtils.getCurrentOtaId()));
        dir.mkdirs();
        // The name matches sourceNameEn in page(), so every page built there resolves its image to
        // this 4x4 bitmap.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "en.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        System.clearProperty("device.profile.OP_FEATURE_SKU_GLOBAL");
        ShadowPausedAsyncTask.reset();
        // File.delete does not remove a non-empty directory, so the files go first.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /**
     * Builds one page: the description is the English title plus " text" and the image is always
     * en.png. A null titleZh or system leaves that key out, and jumpInfo is stored as a JSON
     * string rather than a nested object; e.g. page(4, "Four", null, "O2") gives jumpInfo
     * "{\"system\":\"O2\"}" and no Chinese title.
     */
    private static JSONObject page(int template, String titleEn, String titleZh, String system) throws Exception {
        JSONObject p = new JSONObject().put("templateId", template).put("titleEn", titleEn)
                .put("descEn", titleEn + " text").put("sourceNameEn", "en.png");
        if (titleZh != null) {
            p.put("titleZhSimplified", titleZh);
        }
        if (system != null) {
            p.put("jumpInfo", new JSONObject().put("system", system).toString());
        }
        return p;
    }

    /**
     * Asks the adapter to build the view for an index directly, with no layout pass; the cast
     * relies on the adapter returning the page View as its item.
     */
    private static View pageView(ViewPager pager, int index) {
        return (View) pager.getAdapter().instantiateItem(pager, index);
    }

    /**
     * Wraps the pages in the stored document with meta.otaVersion equal to the current OTA id, and
     * returns that id so callers can mark it downloaded.
     */
    private static String save(JSONArray pages) throws Exception {
        String id = UpdateWizardUtils.getCurrentOtaId();
        UpdateWizardDataManager.getInstance().saveData(id, new JSONObject()
                .put("otaUpdateGuideMeta", new JSONObject().put("otaVersion", id))
                .put("otaUpdateGuidePages", pages).toString());
        return id;
    }

    /**
     * Of four saved pages, template 7 is unknown and the "H2" page is for another region (setUp
     * makes the region O2), so only pages 1 and 4 remain, in their saved order.
     */
    @Test
    public void pagesFollowTemplateLocaleAndRegion() throws Exception {
        save(new JSONArray()
                .put(page(1, "One", "\u4e00", null))
                .put(page(7, "Unknown template", null, null))
                .put(page(2, "China only", null, "H2"))
                .put(page(4, "Four", null, "O2")));
        // Set before the activity is built, since the page language is chosen when the pages are
        // made.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);

        NewFeaturesActivity activity = Robolectric.buildActivity(NewFeaturesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.viewpager);
        PagerAdapter adapter = pager.getAdapter();
        assertEquals(2, adapter.getCount());
        View first = pageView(pager, 0);
        // The Chinese title is used while the summary falls back to the English description,
        // because page() sets no Chinese description.
        assertEquals("\u4e00", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("One text", ((TextView) first.findViewById(R.id.tv_summary)).getText().toString());
        // A drawable shows that sourceNameEn was resolved against the wizard directory that setUp
        // filled.
        assertNotNull(((ImageView) first.findViewById(R.id.pic1)).getDrawable());
        // no simplified-Chinese title: English
        assertEquals("Four", ((TextView) pageView(pager, 1).findViewById(R.id.tv_title)).getText().toString());
        // With pages to show, the screen stays open.
        assertFalse(activity.isFinishing());
    }

    /** The post-update wizard stays over the screen until Skip, or Start and Finish on its last page. */
    @Test
    public void postUpdateWizardEndsBySkipOrStartAndFinish() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // no pages for this version yet: the screen waits for the user
        SettingUtils.enableShowWizardSwitch(app);
        // Only the show-wizard switch is on; nothing was saved or marked downloaded for this
        // version yet.
        UpdateCompleteActivity skipped = Robolectric.buildActivity(UpdateCompleteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(skipped.isFinishing());
        // Skip lives inside the view_system_version part of the overlay, not the page viewer.
        skipped.mWizardView.findViewById(R.id.view_system_version).findViewById(R.id.btn_skip).performClick();
        assertTrue(skipped.isFinishing());
        // Skipping turns the switch off as well as finishing.
        assertFalse(SettingUtils.isShowWizardEnabled(app));

        // Template 9 is dropped, leaving two pages; setDownloaded(..., true) marks this version's
        // resources as present so Start opens the pages.
        UpdateWizardUtils.setDownloaded(save(new JSONArray()
                .put(page(1, "One", null, null))
                .put(page(9, "Unknown template", null, null))
                .put(page(2, "Two", null, null))), true);
        // Turned on again because the skip above turned it off.
        SettingUtils.enableShowWizardSwitch(app);
        UpdateCompleteActivity wizard = Robolectric.buildActivity(UpdateCompleteActivity.class).setup().get();
        View overlay = wizard.mWizardView;
        // The overlay is in a window straight after setup, before any click.
        assertTrue(overlay.isAttachedToWindow());
        overlay.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = overlay.findViewById(R.id.viewpager);
        View finish = overlay.findViewById(R.id.layout_update_wizard).findViewById(R.id.btn_finish);
        assertEquals(2, pager.getAdapter().getCount());
        // Finish stays hidden until the last page; with two pages that is index 1.
        assertEquals(View.GONE, finish.getVisibility());
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finish finishes the activity, detaches the overlay, turns the switch off, starts the
        // home screen and leaves UpdateCompleteActivity's component disabled.
        assertTrue(wizard.isFinishing());
        assertFalse(overlay.isAttachedToWindow());
        assertFalse(SettingUtils.isShowWizardEnabled(app));
        assertTrue(shadowOf(wizard).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, UpdateCompleteActivity.class)));
    }

    /** Auto-scroll turns the pages round, and stops with the screen. */
    @Test
    public void autoScrollTurnsPagesUntilTheScreenCloses() throws Exception {
        save(new JSONArray().put(page(1, "One", null, null)).put(page(2, "Two", null, null)));
        ActivityController<NewFeaturesActivity> screen = Robolectric.buildActivity(NewFeaturesActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // startAutoScroll(2000) on the banner moves one page every 2 s: after 2 s index 1, after 4
        // s it wraps from the last page back to 0.
        ViewPager pager = screen.get().findViewById(R.id.viewpager);
        ((OPBanners) screen.get().findViewById(R.id.opbanner)).startAutoScroll(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, pager.getCurrentItem());
        // After destroy another 2 s would move the pager to 1 if scrolling were still running, so
        // index 0 shows it stopped.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, pager.getCurrentItem());
    }

    /** A page's jump whose package has no activity: Finish goes home. */
    @Test
    public void finishGoesHomeWhenTheJumpHasNoActivity() throws Exception {
        // The jump names a package that has no activity in the test's package manager.
        String jump = new JSONObject().put("action", "oneplus.intent.action.UpdateLog")
                .put("data", new JSONObject().put("data_package_name", "com.example.absent")).toString();
        // page() added no jumpInfo because system is null, so this put sets it.
        UpdateWizardUtils.setDownloaded(save(new JSONArray().put(page(1, "One", null, null).put("jumpInfo", jump))), true);
        UpdateCompleteActivity wizard = Robolectric.buildActivity(UpdateCompleteActivity.class).setup().get();
        View overlay = wizard.mWizardView;
        overlay.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        overlay.findViewById(R.id.layout_update_wizard).findViewById(R.id.btn_finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Since no activity can take the jump, Finish starts the home screen instead.
        assertTrue(shadowOf(wizard).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** Pages of unknown templates only: Start ends the post-update wizard. */
    @Test
    public void postUpdateWizardWithNoKnownPageEnds() throws Exception {
        // The only page has template 9, so no page can be built.
        UpdateWizardUtils.setDownloaded(save(new JSONArray().put(page(9, "Unknown template", null, null))), true);
        UpdateCompleteActivity wizard = Robolectric.buildActivity(UpdateCompleteActivity.class).setup().get();
        wizard.mWizardView.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Start ends the wizard at once rather than showing an empty viewer.
        assertTrue(wizard.isFinishing());
    }
}
