/*
 * Defines the two sides of the update-wizard screen. The view adds banner pages, shows or hides
 * the finish button and shows a jump link. The presenter loads data for an OTA version, cancels
 * loading and goes home.
 */
package com.ixlalor.opbackup.updatewizard;

import com.ixlalor.opbackup.updatewizard.entity.JumpInfo;
import com.ixlalor.opbackup.updatewizard.widget.BannerPage;

public class UpdateWizardContract {

    interface ViewActions {

        void addPage(BannerPage page);

        void hideFinishButton();

        void setActionText(String actionText);

        void showJumpInfo(JumpInfo jumpInfo);

        void showFinishButton();

    }

    interface PresenterActions {

        void loadData(String otaVersion);

        void cancelLoading();

        void enterHome();

    }

}
