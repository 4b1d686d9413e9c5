/*
 * Serializable record of one downloadable patch. UpdateResponseParser fills the name, URL, md5,
 * size, new version, version name and extract, and it does not set the download fields: ids,
 * downloaded size, finished flag, speed, state and timestamps. toString joins the main fields for
 * logging.
 */
package com.ixlalor.opbackup.update;

import java.io.Serializable;

public class PatchInfo implements Serializable {
    public int patchId;
    public int fileId;
    public String patchName;
    public String md5;
    public long packageSize;
    public long downloadedSize;
    public int downloadFinished;
    public long speed;
    public String downloadUrl;
    public int state;
    public String newVersion;
    public String versionName;
    public long startTime;
    public long endTime;
    public String extract;

    /**
     * Start and end times begin at 0.
     */
    public PatchInfo() {
        startTime = 0;
        endTime = 0;
    }

    @Override
    public String toString() {
        return "id:" + patchId
                + " fid:" + fileId
                + " name:" + patchName
                + " md5:" + md5
                + " size:" + packageSize
                + " downloadedSize:" + downloadedSize
                + " downloadFinished:" + downloadFinished
                + "speed" + speed
                + "extract" + extract;
    }
}
