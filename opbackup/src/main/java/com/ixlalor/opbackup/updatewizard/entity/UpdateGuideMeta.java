/*
 * A read-only holder of three strings. Nothing here checks them, so a null or empty path or MD5 is
 * passed on unchanged to whoever reads them.
 */
package com.ixlalor.opbackup.updatewizard.entity;

/**
 * The wizard data's metadata for one OTA version, as the server sends it in
 * "otaUpdateGuideMeta": the version key, the URL of the resource zip and its MD5.
 */
public class UpdateGuideMeta {
    private String otaVersion;
    private String sourcePath;
    private String sourceMd5;

    public String getOtaVersion() {
        return otaVersion;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getSourceMd5() {
        return sourceMd5;
    }
}
