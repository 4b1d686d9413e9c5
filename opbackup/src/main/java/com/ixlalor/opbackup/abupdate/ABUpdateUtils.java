/*
 * Installs A/B system update packages through UpdateEngine and finds the right package on external
 * storage. installUpdate reads several things from the package zip: the payload offset from the
 * metadata entry, the compressed size of payload.bin, and the lines of payload_properties.txt plus
 * the first ota_version line from the metadata. It passes all of these to applyPayload. Every zip
 * reader first tries ZipFile, which uses the central directory, and on a ZipException retries by
 * reading the file front to back through ZipInputStream or CommonUtils.openZipEntry.
 * installPendingUpdate picks a package by patch name or by matching the metadata id/version, then
 * hands it to ABUpdateManager.
 */
package com.ixlalor.opbackup.abupdate;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.UpdateEngine;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.opbackup.utils.AppPreferences;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.enterprise.DeviceUpdateManager;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.DownloadSettings;
import com.ixlalor.opbackup.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Holds no state of its own: every method is static and opens and closes its own zip handles, so
 * the methods can be called in any order.
 */
public class ABUpdateUtils {
    private static final String TAG = "ABUpdateUtils";
    /**
     * Text entry read line by line by the offset, version and id lookups; its lines are matched by
     * prefix, so a key must start its line.
     */
    private static final String METADATA_ENTRY_PATH = "META-INF/com/android/metadata";
    /**
     * Prefix of the metadata line that lists entry names with their offsets, from which the
     * payload offset is cut.
     */
    private static final String OTA_STREAMING_PROPERTY_KEY = "ota-streaming-property-files";
    private static final String PAYLOAD_FILE_NAME = "payload.bin";
    private static final String PAYLOAD_PROPERTIES_FILE_NAME = "payload_properties.txt";

    /**
     * Both prefixes are checked with startsWith, so a line matches only when the key begins it.
     */
    private static final String OTA_ID_PREFIX = "ota-id=";
    private static final String OTA_VERSION_PREFIX = "ota_version=";

    /**
     * Result codes of installPendingUpdate; STATUS_NO_PACKAGE means neither the patch file nor any
     * matching package was found.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_NO_PACKAGE = 1;
    public static final int STATUS_INSTALL_FAILED = 2;
    /**
     * Gathers the offset, size and header pairs for payload.bin and passes them to applyPayload.
     * An offset of -1 or a size of 0 from the helpers is passed on unchanged, not rejected here.
     */
    public static void installUpdate(UpdateEngine updateEngine, File packageFile) {
        Uri fileUrl = Uri.fromFile(packageFile);
        int offset = getPayloadOffset(packageFile);
        Log.d(TAG, "offset:" + offset);
        long size = getZipEntryCompressedSize(packageFile, PAYLOAD_FILE_NAME);
        String[] headerKeyValuePairs = null;
        List<String> zipLines = readZipLines(packageFile, PAYLOAD_PROPERTIES_FILE_NAME);
        // readZipLines gives null only when ZipFile failed with a non-Zip IOException; a missing
        // properties entry yields an empty list and does not throw.
        if (zipLines == null) {
            Log.e(TAG, "installUpdate get zip file content error!");
            throw new IllegalStateException("installUpdate get zip file content error!");
        }
        // Must run before toStringArray, because it appends the ota_version line to zipLines and
        // that line has to reach the engine as an extra header pair.
        collectOtaVersions(packageFile, zipLines);

        headerKeyValuePairs = toStringArray(zipLines);
        Log.d(TAG, "fileUrl:" + fileUrl + ",offset:" + offset + ",size:" + size
                + ",headerKeyValuePairs:" + Arrays.toString(headerKeyValuePairs));
        // The engine gets the package as a file URI string and reads size bytes starting at offset
        // within it.
        updateEngine.applyPayload(String.valueOf(fileUrl), offset, size, headerKeyValuePairs);
    }

    /**
     * Appends at most one line to lines: the first metadata line starting with ota_version= that
     * has a non-empty value. Falls back to a streaming read only when ZipFile rejects the file as
     * a zip.
     */
    private static void collectOtaVersions(File packageFile, List<String> lines) {
        ZipFile zipfile = null;
        boolean zipException = false;
        InputStream is = null;
        BufferedReader br = null;

        try {
            zipfile = new ZipFile(packageFile);
            ZipEntry ze = zipfile.getEntry(METADATA_ENTRY_PATH);
            // Without a metadata entry br stays null, so line is null, the scan is skipped and
            // nothing is appended.
            if (ze != null) {
                is = zipfile.getInputStream(ze);
                br = new BufferedReader(new InputStreamReader(is));
            }
            String line = br != null?br.readLine():null;

            // The outer loop runs once: the inner scan ends on end of input or on the first
            // version line, and the return leaves before a second pass.
            while (true) {
                while (line != null) {
                    // only the first ota_version line is considered
                    if (line.startsWith(OTA_VERSION_PREFIX)) {
                        int indexV = line.indexOf('=');
                        // A bare "ota_version=" fails this check and is not added, but the break
                        // below still stops the scan, so later version lines are ignored.
                        if (indexV != -1 && indexV+1 < line.length()) {
                            Log.w(TAG, "ota-version:" + line);
                            lines.add(line);
                        }
                        break;
                    }
                    line = br.readLine();
                }
                return;
            }
        } catch (ZipException ex) {
            ex.printStackTrace();
            Log.e(TAG, String.format("not a zip(%s) -> %s", new Object[]{ex.getMessage(), packageFile}));
            zipException = true;
        } catch (IOException ex) {
            Log.e(TAG, " exception:" + ex.getMessage() + " path is:" + packageFile);
        } catch (Exception ex) {
            Log.e(TAG, " exception:" + ex.getMessage() + " path is:" + packageFile);
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            if (is != null)
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            if (zipfile != null)
                try {
                    zipfile.close();
                } catch (IOException ex) {
                    Log.d(TAG, ex.getMessage());
                }
        }

        // Runs after finally has closed the ZipFile, so the file is reopened as a plain stream.
        if (zipException) {
            collectOtaVersionsFromStream(packageFile, lines);
        }
    }

    /**
     * Same scan as collectOtaVersions, but reads the metadata entry via CommonUtils.openZipEntry;
     * a null stream counts as an absent entry and nothing is appended.
     */
    private static void collectOtaVersionsFromStream(File packageFile, List<String> lines) {
        InputStream is = CommonUtils.openZipEntry(packageFile, METADATA_ENTRY_PATH);
        BufferedReader br = null;

        try {
            if (is != null) {
                br = new BufferedReader(new InputStreamReader(is));
            }
            String line = br != null?br.readLine():null;

            while (true) {
                while (line != null){
                    // only the first ota_version line is considered
                    if (line.startsWith(OTA_VERSION_PREFIX)) {
                        int indexV = line.indexOf('=');
                        if (indexV != -1 && indexV + 1 < line.length()) {
                            Log.w(TAG, "ota-version:" + line);
                            lines.add(line);
                        }
                        break;
                    }
                    line = br.readLine();
                }
                return;
            }
        } catch (ZipException ex) {
            // There is no further fallback here; any failure just leaves lines as they were.
            Log.e(TAG, String.format("not a zip(%s) -> %s", new Object[]{ex.getMessage(), packageFile}));
        } catch (IOException ex) {
            Log.e(TAG, " exception:" + ex.getMessage() + " path is:" + packageFile);
        } catch (Exception ex) {
            Log.e(TAG, " exception:" + ex.getMessage() + " path is:" + packageFile);
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            if (is != null)
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * A null or empty list gives a zero-length array, so applyPayload always receives a non-null
     * array.
     */
    private static String[] toStringArray(List<String> list) {
        if (list != null && list.size() >= 1) {
            int size = list.size();
            String[] args = new String[size];
            return list.toArray(args);
        } else {
            return new String[0];
        }
    }

    /**
     * Returns the byte offset of payload.bin within the package, read from the metadata
     * streaming-property line, or -1 when the entry, the line or a parsable number is missing.
     */
    private static int getPayloadOffset(File packageFile) {
        ZipFile zipfile = null;
        boolean zipException = false;
        InputStream is = null;
        BufferedReader br = null;
        int result = -1;

        try {
            zipfile = new ZipFile(packageFile);
            ZipEntry ze = zipfile.getEntry(METADATA_ENTRY_PATH);
            // A package without the metadata entry yields -1 without scanning.
            if (ze == null) {
                Log.e(TAG, "package corrupted");
            }

            if (ze == null) {
                return result;
            }
            is = zipfile.getInputStream(ze);

            br = new BufferedReader(new InputStreamReader(is));
            String line = br.readLine();

            while (true) {
                while (line != null) {
                    // Example line
                    // "ota-streaming-property-files=payload.bin:1234:5678,payload_properties.txt:...":
                    // the substring runs from "payload.bin" up to the first comma, giving
                    // "payload.bin:1234:5678", and splitting on ":" makes token [1] "1234".
                    if (line.startsWith(OTA_STREAMING_PROPERTY_KEY)) {
                        int indexP = line.indexOf("payload.bin");
                        int indexN = line.indexOf(",");
                        // indexN is the first comma anywhere in the line, so the parse goes ahead
                        // only if that comma comes after "payload.bin". A non-numeric token makes
                        // Integer.valueOf throw, and the generic catch leaves -1.
                        if (indexP < line.length() && indexN < line.length() && indexP < indexN) {
                            String offset = line.substring(indexP, indexN);
                            String[] offTokens = offset.split(":");
                            String value = offTokens[1];
                            int offsetPos = Integer.valueOf(value).intValue();
                            result = offsetPos;
                            return result;
                        }

                        // Only the first streaming-property line is tried; whether it parses or
                        // not, the method returns without reading further lines.
                        Log.e(TAG, "invalid index:" + indexP + ", " + indexN);
                        return result;
                    }

                    line = br.readLine();
                }

                return result;
            }
        } catch (ZipException ex) {
            ex.printStackTrace();
            zipException = true;
            Log.e(TAG, "ZipException:" + ex.getMessage());
        } catch (IOException ex) {
            Log.e(TAG, "IOException:" + ex.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, "Exception:" + ex.getMessage());
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }

        // Runs after the ZipFile is closed in finally; the retry's result replaces -1.
        if (zipException) {
            result = getPayloadOffsetFromStream(packageFile);
        }

        return result;
    }

    /**
     * Streaming counterpart of getPayloadOffset, reading the metadata through
     * CommonUtils.openZipEntry with the same parsing and the same -1 default.
     */
    private static int getPayloadOffsetFromStream(File packageFile) {
        InputStream is = CommonUtils.openZipEntry(packageFile, METADATA_ENTRY_PATH);
        BufferedReader br = null;
        int result = -1;

        try {
            if (is != null) {
                br = new BufferedReader(new InputStreamReader(is));
            }
            String line = br != null?br.readLine():null;

            while (line != null) {
                if (line.startsWith(OTA_STREAMING_PROPERTY_KEY)) {
                    int indexP = line.indexOf("payload.bin");
                    int indexN = line.indexOf(",");
                    if (indexP < line.length() && indexN < line.length() && indexP < indexN) {
                        String offset = line.substring(indexP, indexN);
                        String[] offTokens = offset.split(":");
                        String value = offTokens[1];
                        int offsetPos = Integer.valueOf(value).intValue();
                        result = offsetPos;
                        return result;
                    }

                    Log.e(TAG, "invalid index:" + indexP + ", " + indexN);
                    return result;
                }

                line = br != null?br.readLine():null;
            }

            return result;
        } catch (ZipException ex) {
            ex.printStackTrace();
            Log.e(TAG, "ZipException:" + ex.getMessage());
        } catch (IOException ex) {
            Log.e(TAG, "IOException:" + ex.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, "Exception:" + ex.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }

        return result;
    }

    /**
     * Returns every line of the named entry, an empty list if no entry has that exact name, or
     * null when ZipFile fails with a non-Zip IOException.
     */
    public static List<String> readZipLines(File file, String zipEntry) {
        boolean zipException = false;

        try {
            ZipFile zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            List<String> lines = new ArrayList<>();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // The name must match exactly, including any directory prefix; the search stops at
                // the first entry with that name.
                if (name.equals(zipEntry)) {
                    Scanner in = new Scanner(zipFile.getInputStream(entry));

                    while (in.hasNextLine()) {
                        lines.add(in.nextLine());
                    }

                    in.close();
                    break;
                }
            }

            zipFile.close();
            return lines;
        } catch (ZipException ex) {
            ex.printStackTrace();
            zipException = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (zipException) {
            return readZipLinesFromStream(file, zipEntry);
        } else {
            return null;
        }
    }

    /**
     * Always returns a list, never null: it is empty when the entry is absent or the stream cannot
     * be opened, and it holds whatever was read before any mid-read error.
     */
    public static List<String> readZipLinesFromStream(File file, String zipEntry) {
        ZipInputStream zin = null;
        ArrayList<String> lines = new ArrayList<>();

        try {
            zin = new ZipInputStream(new FileInputStream(file));
            if (zin != null) {
                for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
                    if (zipEntry.equals(e.getName())) {
                        // The Scanner wraps zin itself, and zin reports end of input at the end of
                        // the current entry, so only this entry's lines are collected.
                        Scanner in = new Scanner(zin);

                        while (in.hasNextLine()) {
                            lines.add(in.nextLine());
                        }

                        in.close();
                        break;
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }

        return lines;
    }

    /**
     * Returns the compressed size of the named entry, or 0 when no entry has that name or ZipFile
     * fails with a non-Zip IOException. If the entry is stored without compression, this equals
     * its length in bytes.
     */
    public static long getZipEntryCompressedSize(File file, String zipEntry) {
        boolean zipException = false;
        long size = 0L;

        try {
            ZipFile zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.equals(zipEntry)) {
                    size = entry.getCompressedSize();
                    break;
                }
            }

            zipFile.close();
        } catch (ZipException ex) {
            ex.printStackTrace();
            zipException = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Only a ZipException retries through the stream reader, whose value replaces the 0
        // default.
        if (zipException) {
            size = getZipEntryCompressedSizeFromStream(file, zipEntry);
        }

        return size;
    }

    /**
     * Takes the size from the local entry header as ZipInputStream reports it; when that header
     * does not carry sizes the value can be -1. An absent entry or a read error leaves 0.
     */
    public static long getZipEntryCompressedSizeFromStream(File file, String zipEntry) {
        ZipInputStream zin = null;
        long size = 0L;

        try {
            zin = new ZipInputStream(new FileInputStream(file));
            if (zin != null) {
                for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
                    if (zipEntry.equals(e.getName())) {
                        size = e.getCompressedSize();
                        break;
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }

        return size;
    }

    /**
     * The user setting is consulted first; the device update policy is asked only when that
     * setting is off, so either one alone allows auto update.
     */
    public static boolean isAutoUpdateAllowed() {
        boolean allow = DownloadSettings.isUserActionEnabled();
        Log.d(TAG, "Allow auto ? " + allow);
        if (!allow) {
            allow = DeviceUpdateManager.isAutomaticPolicy(OTApplication.getContext());
        }
        return allow;
    }

    /**
     * Installs the pending patch file if it exists, otherwise the first package in the .Ota
     * directory whose metadata id/version equals the saved target version. fromUser is not read
     * here.
     */
    public static int installPendingUpdate(Context context, boolean fromUser) {
        String fileDest = "";
        File recoveryFile = null;
        // The installing state and start time are written on every call, before any package
        // lookup.
        SystemUtils.setInstallingState(context, true);

        new AppPreferences(context).putLong("INSTALL_START_TIME", System.currentTimeMillis());
        PatchInfo patch = OTApplication.getInstance().getPatchFile();
        // Patch files are expected directly under .Ota in the external storage root;
        // patch.patchName is the file name inside it.
        fileDest = Environment.getExternalStorageDirectory().getPath() + "/.Ota/" + patch.patchName;
        recoveryFile = new File(fileDest);
        // fall back to a downloaded package for the target version
        if (!recoveryFile.exists()) {
            // The target version saved under this preference key is what findUpdatePackage
            // compares against each package's ota-id or ota_version value.
            String otaVersion = new AppPreferences(context).getString("pref_upgrade_to_version");
            File downloadedPackage = null;
            Log.w(TAG, "toVersion:" + otaVersion);
            downloadedPackage = findUpdatePackage(context, otaVersion);
            Log.w(TAG, "findDownloadedPackage:" + downloadedPackage);

            if (downloadedPackage != null) {
                recoveryFile = downloadedPackage;
            } else {
                Log.w(TAG, "No update pack matched");
                return STATUS_NO_PACKAGE;
            }
        }

        Log.d(TAG, "file:" + fileDest);
        // ABUpdateManager's boolean result is mapped to STATUS_INSTALL_FAILED or STATUS_SUCCESS.
        if (!installPackage(context, recoveryFile)) {
            return STATUS_INSTALL_FAILED;
        }
        return STATUS_SUCCESS;
    }

    /**
     * Returns the first file in the .Ota directory whose metadata matches the version, or null
     * when the version is empty, the directory cannot be listed or nothing matches.
     */
    private static File findUpdatePackage(Context context, String upgradeToVersion) {
        File updateFile = null;
        if (TextUtils.isEmpty(upgradeToVersion)) {
            Log.w(TAG, "otaVersion should not be empty");
            return updateFile;
        }
        String baseDir = Environment.getExternalStorageDirectory().getPath() + "/.Ota";
        File file = new File(baseDir);
        // File.list gives null when the path is not a readable directory, which ends in the null
        // result below.
        String[] fileNames = file.list();
        if (fileNames != null) {
            int i = 0;
            // The first match wins, and File.list does not guarantee any order, so with several
            // matching packages the one chosen is not fixed.
            for (String fileName : fileNames) {
                Log.d(TAG, i + " : " + fileName);
                i += 1;
                String filePath = baseDir + File.separator + fileName;
                if (isPackageMatchingOtaId(filePath, upgradeToVersion)) {
                    updateFile = new File(filePath);
                    return updateFile;
                }
            }
        }
        Log.w(TAG, "No update pack matched");
        return updateFile;
    }

    /**
     * True when the first metadata line starting with ota-id= or ota_version= has exactly otaId as
     * its value. Any exception while reading retries through the streaming reader.
     */
    private static boolean isPackageMatchingOtaId(String file, String otaId) {
        boolean ret = false;
        ZipFile zipfile = null;
        boolean zipException = false;
        InputStream is = null;
        BufferedReader br = null;
        File updatePkg = new File(file);
        // These checks return false outright, so hidden, unreadable or non-regular files never
        // reach either zip reader.
        if (updatePkg.isHidden() || !updatePkg.isFile() || !updatePkg.canRead()) {
            Log.w(TAG, "can't read or it's hidden file");
            return false;
        }
        // The suffix test is case-sensitive, so a name ending in ".ZIP" is skipped.
        if (!file.endsWith(".zip")) {
            Log.w(TAG, "it's not zip");
            return false;
        }
        try {
            zipfile = new ZipFile(updatePkg);
            ZipEntry ze = zipfile.getEntry(METADATA_ENTRY_PATH);
            // Without metadata the stream and reader stay null, the loop ends at once and the
            // result is false.
            if (ze == null) {
                Log.w(TAG, "not a upgrade package");
            }

            is = ze != null ? zipfile.getInputStream(ze) : null;

            if (is != null) {
                br = new BufferedReader(new InputStreamReader(is));
            }
            String line = br != null ? br.readLine() : null;

            while (true) {
                if (line != null) {
                    // the first id or version line decides the match
                    if (line.startsWith(OTA_ID_PREFIX) || line.startsWith(OTA_VERSION_PREFIX)) {
                        int indexV = line.indexOf('=');
                        // The value is everything after the first '=', for example "ota-id=ABC"
                        // gives "ABC"; only the first such line is compared, as the break below
                        // shows.
                        String otaVersion = line.substring(indexV + 1, line.length());
                        Log.w(TAG, "ota-id:" + otaVersion);
                        // TextUtils.equals compares by content and accepts nulls, so a null otaId
                        // simply fails to match a parsed value.
                        ret = TextUtils.equals(otaVersion, otaId);
                        break;
                    }
                    line = br.readLine();
                } else {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            zipException = true;
            Log.e(TAG, "Exception:" + ex.getMessage());
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            if (is != null)
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            if (zipfile != null)
                try {
                    zipfile.close();
                } catch (IOException ex) {
                    Log.e(TAG, ex.getMessage());
                }
        }

        if (zipException) {
            ret = isPackageMatchingOtaIdFromStream(file, otaId);
        }

        return ret;
    }

    /**
     * Streaming counterpart of isPackageMatchingOtaId; it repeats the file checks and matches the
     * same first id/version line.
     */
    private static boolean isPackageMatchingOtaIdFromStream(String file, String otaId) {
        boolean ret = false;
        File updatePkg = new File(file);
        if (updatePkg.isHidden() || !updatePkg.isFile() || !updatePkg.canRead()) {
            return false;
        }
        if (!file.endsWith(".zip")) {
            return false;
        }

        InputStream is = CommonUtils.openZipEntry(file, METADATA_ENTRY_PATH);
        BufferedReader br = null;

        try {
            if (is != null) {
                br = new BufferedReader(new InputStreamReader(is));
            }
            String line = br != null?br.readLine():null;

            while (true) {
                if (line != null) {
                    // the first id or version line decides the match
                    if (line.startsWith(OTA_ID_PREFIX) || line.startsWith(OTA_VERSION_PREFIX)) {
                        int indexV = line.indexOf('=');
                        String otaVersion = line.substring(indexV + 1, line.length());
                        Log.w(TAG, "ota-id:" + otaVersion);
                        ret = TextUtils.equals(otaVersion, otaId);
                        break;
                    }
                    line = br != null?br.readLine():null;
                } else {
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception:" + ex.getMessage());
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            if (is != null)
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }

        return ret;
    }

    /**
     * Delegates to the shared ABUpdateManager instance for this context and returns its result
     * unchanged.
     */
    public static boolean installPackage(Context context, File file) {
        return ABUpdateManager.getInstance(context).installUpdate(file);
    }

    /**
     * True when usable space on the data partition is at least the reserved image size read from
     * the package. For example, 4000 usable against 3000 needed gives true, 4000 against 4000
     * gives true, and 4000 against 5000 gives false.
     */
    public static boolean hasEnoughSpace(String file) {
        long dataPartitionSize = CommonUtils.getUserDataUsableSpace();

        long packageNeedSize = CommonUtils.readReservedImageSize(file);
        Log.d(TAG, "dataPartitionSize:" + dataPartitionSize + " packageNeedSize:" + packageNeedSize);
        // A negative needed size from readReservedImageSize is treated as "no room" rather than as
        // zero.
        if (packageNeedSize < 0) {
            return false;
        }

        if (dataPartitionSize >= packageNeedSize) {
            return true;
        }
        return false;
    }
}
