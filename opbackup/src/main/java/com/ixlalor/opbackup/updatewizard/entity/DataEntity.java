/*
 * Holds one parsed update guide: a single meta object plus the list of its page entries. Both
 * fields start null and are set only through the setters, which keep the passed references as they
 * are.
 */
package com.ixlalor.opbackup.updatewizard.entity;

import java.util.List;

public class DataEntity {
    private UpdateGuideMeta otaUpdateGuideMeta;
    private List<UpdateGuidePages> otaUpdateGuidePages;

    public UpdateGuideMeta getOtaUpdateGuideMeta() {
        return otaUpdateGuideMeta;
    }

    public void setOtaUpdateGuideMeta(UpdateGuideMeta otaUpdateGuideMeta) {
        this.otaUpdateGuideMeta = otaUpdateGuideMeta;
    }

    public List<UpdateGuidePages> getOtaUpdateGuidePages() {
        return otaUpdateGuidePages;
    }

    public void setOtaUpdateGuidePages(List<UpdateGuidePages> otaUpdateGuidePages) {
        this.otaUpdateGuidePages = otaUpdateGuidePages;
    }
}
