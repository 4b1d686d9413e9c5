/*
 * Serializable holder for one parsed update reply. The constructor sets every String field to "",
 * so fields the parser never fills read as "" rather than null. Numbers start at 0 and patchFile
 * starts as null until a full patch is parsed. toString joins the fields for logging.
 */
package com.ixlalor.opbackup.update;

import java.io.Serializable;

public class UpgradeInfo implements Serializable {

    public String newVersion;
    public long packageSize;
    public String lastShare;
    public String lastDescription;
    public String lastRecommend;
    public int type;
    /**
     * Read from the reply's "wipe" key as an int.
     */
    public int wipe;
    public int status;

    public String description;
    public String newShare;
    public String recommend;
    /**
     * Stays null for a result-"0" reply or when a required key is missing.
     */
    public PatchInfo patchFile;
    public String versionName;
    public String queryType;
    public String extract;
    public String lastIntro;

    public UpgradeInfo() {
        newVersion = "";
        lastShare = "";
        lastDescription = "";
        lastRecommend = "";
        description = "";
        newShare = "";
        recommend = "";
        versionName = "";
        queryType = "";
        extract = "";
        lastIntro = "";
    }

    @Override
    public String toString() {
        return "type:" + type
                + "newVersion:" + newVersion
                + "packageSize:" + packageSize
                + "wipe:" + wipe
                + "lastShare:" + lastShare
                + "lastDes:" + lastDescription
                + "lastRecommand:" + lastRecommend
                + "newShare:" + newShare
                + "newRecommonad:" + recommend
                + "newVersionName:" + versionName
                + "fadeQuery:" + queryType
                + "newIntro:" + extract
                + "lastIntro:" + lastIntro;
    }
}
