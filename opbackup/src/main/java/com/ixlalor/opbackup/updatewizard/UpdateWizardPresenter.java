/*
 * Drives the update-wizard screen from locally stored guide data. loadData runs LoadDataTask,
 * which reads the DataEntity for an OTA version off the main thread and drops pages whose jump
 * target is not available on this system. applyEntity then runs on the main thread: it makes sure
 * the resource folder is unpacked, builds a template page in the user's language for each entry
 * and passes it to the view. pageCount, guidePages and fromWizard are shared between that step and
 * the scroll callback, which shows the finish button only on the last page of a wizard run.
 * Missing data or resources close the screen through finishActivity.
 */
package com.ixlalor.opbackup.updatewizard;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.updatewizard.db.UpdateWizardDataManager;
import com.ixlalor.opbackup.updatewizard.entity.DataEntity;
import com.ixlalor.opbackup.updatewizard.entity.JumpInfo;
import com.ixlalor.opbackup.updatewizard.entity.UpdateGuidePages;
import com.ixlalor.opbackup.updatewizard.template.Template1;
import com.ixlalor.opbackup.updatewizard.template.Template2;
import com.ixlalor.opbackup.updatewizard.template.Template3;
import com.ixlalor.opbackup.updatewizard.template.Template4;
import com.ixlalor.opbackup.updatewizard.widget.BannerPage;
import com.ixlalor.opbackup.updatewizard.widget.OPBanners;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.SettingUtils;
import com.ixlalor.opbackup.utils.ZipUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class UpdateWizardPresenter implements UpdateWizardContract.PresenterActions, OPBanners.BannersScrollListener {

    private static final String TAG = "UpdateWizardPresenter";

    private Activity activity;
    private UpdateWizardContract.ViewActions view;

    /**
     * The most recent task started by loadData; cancelLoading cancels only this one.
     */
    private LoadDataTask loadTask;
    /**
     * Set by applyEntity to the entity's page list, including entries whose template was not
     * recognised; it stays null until data has been applied.
     */
    private List<UpdateGuidePages> guidePages;
    /**
     * Number of pages actually added to the view. It is never reset, so it counts every page this
     * presenter has added.
     */
    private int pageCount;
    /**
     * Must be set through setFromWizard before the load finishes, since applyEntity, onPageChanged
     * and finishActivity read it to decide on the finish button and the wizard-complete step.
     */
    private boolean fromWizard = false;

    public UpdateWizardPresenter(Activity activity, UpdateWizardContract.ViewActions view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void cancelLoading() {
        // An AsyncTask cancelled this way does not call onPostExecute, so no pages are added and
        // finishActivity is not reached from that task.
        if(loadTask != null)
            loadTask.cancel(true);
    }

    @Override
    public void loadData(String otaVersion) {
        loadTask = new LoadDataTask(otaVersion);
        loadTask.execute();
    }

    @Override
    public void enterHome() {
        // A pending privacy policy update takes priority over going home. It is opened after a 500
        // ms delay through a Handler on the calling thread's looper.
        if(CommonUtils.hasPrivacyPolicyUpdate(activity)) {
            new Handler().postDelayed(() -> CommonUtils.openPrivacyPolicyUpdate(activity), 500);
        } else {
            // UpdateCompleteActivity has its own way into the desktop; any other host finishes
            // itself and starts the home intent directly.
            if(activity instanceof UpdateCompleteActivity) {
                ((UpdateCompleteActivity)activity).attemptEnterDesktop();
            } else {
                Log.w(TAG, "enterHome startActivity directly");
                activity.finish();
                activity.startActivity(CommonUtils.getHomeIntent());
            }
        }
    }

    @Override
    public void onPageChanged(int position) {
        // Positions are zero-based, so with pageCount 3 only position 2 is the last page. There
        // the button appears only for wizard runs, and every other position hides it.
        if(pageCount - 1 == position) {
            if (fromWizard) {
                view.showFinishButton();
            } else {
                view.hideFinishButton();
            }
        } else {
            view.hideFinishButton();
        }
    }

    public void setFromWizard(boolean fromWizard) {
        this.fromWizard = fromWizard;
    }

    /**
     * Closes the screen. In a wizard run it first records wizard completion through SettingUtils
     * and then goes home through enterHome; otherwise it only finishes the activity.
     */
    private void finishActivity() {
        if (fromWizard) {
            Log.d(TAG, "finishActivity is from wizard:" + fromWizard);
            SettingUtils.displayUpdateWizardComplete(activity);
            enterHome();
        } else {
            activity.finish();
        }
    }

    /**
     * Offers a jump link only when the list has exactly one entry whose jump info parses, names an
     * action and resolves to an activity; otherwise nothing is shown.
     */
    private void checkJumpInfo() {
        if(guidePages == null)
            return;
        if(guidePages.size() == 1) {
            JumpInfo info = JumpInfo.parseFromJson(guidePages.get(0).getJumpInfo());
            if(info != null) {
                if(TextUtils.isEmpty(info.getAction())) {
                    Log.w(TAG, "checkWhetherHasJumpInfo, no intent action!");
                    return;
                }
                Intent intent = new Intent();
                intent.setAction(info.getAction());
                // The category is optional; the resolvability check below uses the action plus the
                // category when one is given.
                if(!TextUtils.isEmpty(info.getCategory())) {
                    intent.addCategory(info.getCategory());
                }
                if(CommonUtils.isIntentResolvable(activity, intent)) {
                    view.setActionText(activity.getString(R.string.view_more));
                    view.showJumpInfo(info);
                } else {
                    Log.e(TAG, "checkWhetherHasJumpInfo, no intent activity exist!");
                }
            }
        }
    }

    /**
     * Reads and filters the stored guide data in doInBackground, then applies it to the view in
     * onPostExecute on the main thread.
     */
    class LoadDataTask extends AsyncTask<Void, Void, DataEntity> {

        private String otaVersion;

        public LoadDataTask(String otaVersion) {
            this.otaVersion = otaVersion;
        }
        // background
        @Override
        protected DataEntity doInBackground(Void... voids) {

            // An empty version falls back to the server version kept in preferences. The field is
            // overwritten so that applyEntity later looks up the folder and zip for the same
            // version.
            if(TextUtils.isEmpty(otaVersion)) {
                otaVersion = UpdateWizardUtils.getServerOtaId();
            }

            DataEntity entity = UpdateWizardDataManager.getInstance().getDataEntity(otaVersion);
            if(entity == null) return null;
            List<UpdateGuidePages> pages = entity.getOtaUpdateGuidePages();
            if(pages == null || pages.size() < 1) {
                return null;
            }
            // Pages are removed from the entity's own list through the iterator, so applyEntity
            // and checkJumpInfo see the filtered list. Pages without jump info are always kept.
            Iterator<UpdateGuidePages> iterator = pages.iterator();

            UpdateGuidePages updateGuidePage;
            while (iterator.hasNext()) {
                updateGuidePage = iterator.next();
                JumpInfo jumpInfo = JumpInfo.parseFromJson(updateGuidePage.getJumpInfo());
                if(jumpInfo != null && !jumpInfo.isAvailableForCurrentSystem(activity)) {
                    iterator.remove();
                    Log.w(TAG, "remove page:" + updateGuidePage.getTitleEn());
                }
            }
            return entity;
        }

        @Override
        protected void onPostExecute(DataEntity entity) {
            applyEntity(entity);
        }

        // main
        protected void applyEntity(DataEntity entity) {
            // A null entity or an empty list, including one emptied by the filter, closes the
            // screen without adding pages.
            if (entity == null || entity.getOtaUpdateGuidePages() == null || entity.getOtaUpdateGuidePages().isEmpty()) {
                Logger.error(TAG, "Updatewizard data is not exist!");
                finishActivity();
                return;
            }
            String wizardDir = UpdateWizardUtils.getWizardDir(otaVersion);
            String wizardZip = UpdateWizardUtils.getWizardZipPath(otaVersion);
            File folder = new File(wizardDir);
            // When the unpacked folder is missing, it is rebuilt from the hidden zip. If the zip
            // is absent or unzipping throws, the screen closes. An existing folder is used as it
            // is.
            if (!folder.exists() || !folder.isDirectory()) {
                if (!new File(UpdateWizardUtils.getWizardZipPath(otaVersion)).exists()) {
                    Logger.error(TAG, "Updatewizard resource is not exist!");
                    finishActivity();
                    return;
                }
                try {
                    ZipUtils.unzip(wizardZip, wizardDir);
                } catch (Exception e) {
                    Logger.error(TAG, "Updatewizard resource unzip error!");
                    e.printStackTrace();
                    finishActivity();
                    return;
                }
            }

            guidePages = entity.getOtaUpdateGuidePages();
            int chineseVariant = CommonUtils.getChineseVariant(activity);
            for (int i = 0; i < guidePages.size(); i++) {
                UpdateGuidePages guidePage = guidePages.get(i);

                BannerPage page = null;
                // Template ids 1 to 4 map to page classes. Any other id is logged, and the entry
                // is skipped without counting towards pageCount.
                switch (guidePage.getTemplateId()) {
                    case 1: {
                        page = new Template1(activity);
                        break;
                    }
                    case 2: {
                        page = new Template2(activity);
                        break;
                    }
                    case 3: {
                        page = new Template3(activity);
                        break;
                    }
                    case 4: {
                        page = new Template4(activity);
                        break;
                    }
                    default: {
                        Logger.error(TAG, "unknow page templateId :" + guidePage.getTemplateId());
                        break;
                    }
                }
                if (page == null) {
                    continue;
                }

                String title = guidePage.getTitleEn();
                String desc = guidePage.getDescEn();
                String imageName = guidePage.getSourceNameEn();

                // Variant 1 selects the simplified and 2 the traditional Chinese texts. Title,
                // description and image name each fall back to their English value separately when
                // the localized one is empty, and any other variant keeps English.
                switch (chineseVariant) {
                    case 1: {
                        // simplified
                        title = TextUtils.isEmpty(guidePage.getTitleZhSimplified()) ?
                                guidePage.getTitleEn() : guidePage.getTitleZhSimplified();
                        desc = TextUtils.isEmpty(guidePage.getDescZhSimplified()) ?
                                guidePage.getDescEn() : guidePage.getDescZhSimplified();
                        imageName = TextUtils.isEmpty(guidePage.getSourceNameZhSimplified()) ?
                                guidePage.getSourceNameEn() : guidePage.getSourceNameZhSimplified();
                        break;
                    }
                    case 2: {
                        // traditional
                        title = TextUtils.isEmpty(guidePage.getTitleZhTraditional()) ?
                                guidePage.getTitleEn() : guidePage.getTitleZhTraditional();
                        desc = TextUtils.isEmpty(guidePage.getDescZhTraditional()) ?
                                guidePage.getDescEn() : guidePage.getDescZhTraditional();
                        imageName = TextUtils.isEmpty(guidePage.getSourceNameZhTraditional()) ?
                                guidePage.getSourceNameEn() : guidePage.getSourceNameZhTraditional();
                        break;
                    }
                    default:
                        break;
                }
                page.setTitleAndDesc(title, desc);
                // getWizardDir ends with a separator, so the image name is appended directly; for
                // example folder X/ plus banner.png gives X/banner.png.
                page.setImageFile(new File(wizardDir + imageName));
                view.addPage(page);
                pageCount++;
            }
            // Every entry may have been skipped for an unknown template, so an empty result is
            // checked again here.
            if (pageCount == 0) {
                Logger.error(TAG, "Updatewizard has no page to show!");
                finishActivity();
                return;
            }

            // With a single page there is no later page to scroll to, so for wizard runs the
            // finish button is shown here directly.
            if (fromWizard && pageCount == 1) {
                view.showFinishButton();
            }

            // Runs last, once every page has been added.
            checkJumpInfo();
        }
    }
}
