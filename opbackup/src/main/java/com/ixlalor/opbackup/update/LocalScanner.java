/*
 * Finds OTA update archives on the device's storage volumes and turns the metadata inside each one
 * into a PackageInfo that a listener receives. A scan runs on its own thread. doScan reads the
 * device's version from a system property once, lists the top level of each volume root, and hands
 * each file to parseZipPackage. parseZipPackage opens the file with ZipFile and falls back to
 * parseZipStreamPackage when ZipFile rejects the format. Both parsers read the text lines of
 * META-INF/com/android/metadata, drop packages for another device, for another from_version, or
 * that wipe data outside OTA test mode, and rate compatibility with compareWithDevice. startScan,
 * rescan and cancelScan coordinate through the scanning, scanCancelled and rescanPending flags,
 * and cancelScan waits on scanLock until a running scan signals its end.
 */
package com.ixlalor.opbackup.update;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.DeviceInfoUtils;
import com.ixlalor.opbackup.utils.FileManager;
import com.ixlalor.opbackup.utils.OpLog;
import com.ixlalor.opbackup.utils.SilentLogger;
import com.ixlalor.opbackup.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Runnable whose run method performs one scan; a single instance keeps the cached device version
 * and the result list from one scan to the next.
 */
public class LocalScanner implements Runnable {

    private static final int RETRY_LIMIT = 3;
    /**
     * Divisors for formatSize when CommonUtils.isNewerThanO is false; each unit is 1024 times the
     * one below it.
     */
    public static final float KB_BINARY = 1024;
    public static final float MB_BINARY = 1024 * 1024;
    public static final float GB_BINARY = 1024 * 1024 * 1024;
    /**
     * Divisors for formatSizeDecimal, used when CommonUtils.isNewerThanO is true; each unit is
     * 1000 times the one below it.
     */
    public static final float KB_DECIMAL = 1000;
    public static final float MB_DECIMAL = 1000 * 1000;
    public static final float GB_DECIMAL = 1000 * 1000 * 1000;
    /**
     * Two fixed decimals; appendSizeUnit also takes its ".00" suffix from this pattern by dropping
     * the first two characters.
     */
    public static final String SIZE_PATTERN = "#0.00";

    /**
     * One DecimalFormat for every instance, built with the default locale's symbols; with a '.'
     * separator a ratio of 1.5 prints as "1.50".
     */
    public static final DecimalFormat SIZE_FORMAT = new DecimalFormat(SIZE_PATTERN);

    private static final int MAX_RETRIES = RETRY_LIMIT + 1;
    /**
     * Live list of the packages found by the current scan. doScan clears it at the start and
     * scanDirectory appends to it from the scan thread, while listeners are handed copies.
     * getResults returns this same list, not a copy.
     */
    private List<PackageInfo> results = new ArrayList<PackageInfo>();
    private ScanListener listener;

    /**
     * Reports the flag that doScan sets on entry and clears before signalling scanLock; it becomes
     * true only once the scan thread is running, not when startScan returns.
     */
    public boolean isScanning() {
        return scanning;
    }

    private boolean scanning;

    /**
     * When true, startScan starts a new thread even while a scan is marked as running. rescan sets
     * it, and each finished scan sets it to whether that scan was cancelled, so a cancelled scan
     * leaves a rescan pending. It starts out true.
     */
    public boolean rescanPending = true;
    /**
     * Set by cancelScan and reset by startScan; scanDirectory checks it before each volume and
     * each entry and stops early when it is set.
     */
    private boolean scanCancelled;
    /**
     * Monitor on which cancelScan waits for the final notifyAll in doScan.
     */
    private Object scanLock = new Object();

    /**
     * Parsed from the system property on the first scan and kept for later scans; if parsing fails
     * it stays null and is tried again on the next scan, and meanwhile compareWithDevice rates
     * every package -1.
     */
    private VersionInfo deviceVersion;
    /**
     * Copy of deviceVersion.dateMillis, set together with it; it is 0 until then.
     */
    private long deviceDate = 0;

    private static final String TAG = "LocalScanner";
    private static final boolean VERBOSE = false;
    private static final boolean TRACE_ENABLED = false;
    private static final boolean LOG_ENABLED = true;

    /**
     * System property holding the device's own OTA version string, read by readDeviceVersion.
     */
    private static final String OTA_PROP_KEY = "ro.build.version.ota";

    /**
     * Path of the text entry inside an OTA zip. The parsers read it line by line, match each line
     * against the prefixes and exact lines below, and take the value after the first '='.
     */
    private static final String OTA_METADATA_PATH = "META-INF/com/android/metadata";
    private static final String OTA_ID_PREFIX = "ota-id=";
    private static final String OTA_VERSION_PREFIX = "ota_version=";
    private static final String FROM_VERSION_PREFIX = "from_version=";
    private static final String PRE_DEVICE_PREFIX = "pre-device";
    /**
     * These must equal the whole line to mark a package as wiping data or downgrading; see
     * detectWipeFlag and parsePackageInfo.
     */
    private static final String WIPE_DATA_LINE = "wipe-data=1";
    private static final String WIPE_LINE = "wipe=1";
    private static final String POST_TIMESTAMP_PREFIX = "post-timestamp";
    private static final String DOWNGRADE_LINE = "ota-downgrade=yes";
    /**
     * Tested as a prefix, not an exact match: any line starting with this text makes isAndroidO
     * true, and the package then gets androidVersion "8.1".
     */
    private static final String ANDROID_O_LINE = "android_version=O";
    /**
     * Loose prefix that parsePackageInfo only logs. It is tested after the exact wipe lines, so a
     * line such as "wipe=0" never sets the wipe flag.
     */
    private static final String WIPE_PREFIX = "wipe";
    private static final String OS_TYPE_PREFIX = "oplus_os_type";
    private static final int INT_ZERO = 0;

    public ScanListener getListener() {
        return listener;
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for one scan, all invoked on the scan thread. onScanStarted runs after results is
     * cleared, onResultsUpdated runs with a fresh copy of the list after each package is added,
     * and onScanFinished runs once all volumes are done, including after a cancel.
     */
    public interface ScanListener {
        void onScanStarted();
        void onResultsUpdated(List<PackageInfo> results);
        void onScanFinished();
    }

    public List<PackageInfo> getResults() {
        return results;
    }

    /**
     * Replaces the list the scan writes into; doScan and scanDirectory test it for null before
     * clearing or appending to it.
     */
    public void setResults(List<PackageInfo> results) {
        this.results = results;
    }

    private Thread scanThread;
    private Context context;

    public LocalScanner(ScanListener listener,Context context) {
        this.listener = listener;
        this.scanning = false;
        this.context=context;
    }

    /**
     * Forces a fresh scan: cancelScan stops any running scan and waits for it to end, then a new
     * thread starts. If a scan is still marked as running afterwards, for instance because the
     * wait was interrupted, nothing starts here; since that scan was cancelled, it finishes with
     * rescanPending still true.
     */
    public void rescan() {
        rescanPending = true;
        cancelScan();
        if(scanning) return;
        startScan();
    }

    /**
     * Clears the cancel flag and starts a thread that runs run. A call made while a scan is
     * running is ignored unless rescanPending is set.
     */
    public void startScan() {
        scanCancelled = false;

        if (scanning && !rescanPending) {
            SilentLogger.info(TAG,"scan is running...");
            return;
        }

        scanThread = new Thread(this, TAG);
        scanThread.start();
    }

    /**
     * Asks a running scan to stop and blocks the caller until it has ended. scanDirectory checks
     * the flag between entries, so the file currently being parsed is finished first; the scan
     * thread is also interrupted.
     */
    public void cancelScan() {
        scanCancelled = true;
        if (!scanning) {
            return;
        }

        if (scanThread != null) {
            scanThread.interrupt();
        }

        synchronized (scanLock) {
            try {
                // Returns after the notifyAll at the end of doScan, or early if this waiting
                // thread is interrupted; the interrupt is swallowed. A scan that ended since the
                // check above has already notified, so it is not waited for.
                if (scanning) {
                    scanLock.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Body of scanThread; any exception from doScan is printed and not rethrown.
     */
    @Override
    public void run() {
        try {
            doScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one full scan in a fixed order: mark running, clear results, notify start, read the
     * device version if it is not yet known, scan each storage volume root, notify finish, then
     * clear scanning and wake cancelScan. scanning is cleared before notifyAll so that a
     * cancelScan arriving later finds it false and does not wait for a signal that was already
     * sent.
     */
    private void doScan() {
        scanning = true;

        if (results != null) {
            results.clear();
        }

        if (listener != null) {
            listener.onScanStarted();
        }

        if (deviceVersion == null) {
            // readDeviceVersion throws when the property does not split as expected, for example a
            // NumberFormatException from the date or a missing dot part; the exception is caught
            // here and leaves deviceVersion null.
            try {
                deviceVersion = readDeviceVersion();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (deviceVersion != null) {
                deviceDate = deviceVersion.dateMillis;
                SilentLogger.info(TAG,"device version: " + deviceVersion.toString());
            }
        }

        // FileManager supplies the storage volume roots; only the entries directly inside each
        // root are examined, not those in subdirectories.
        File[] pathFiles = FileManager.getStorageVolumeFiles();
        if (pathFiles != null && pathFiles.length > 0) {
            for (int i = 0; i < pathFiles.length; i++) {
                String path = pathFiles[i].getAbsolutePath();
                OpLog.logInfo(TAG, "scan storage directory : " + path);
                scanDirectory(path);
            }
        }

        if (listener != null) {
            listener.onScanFinished();
        }

        scanning = false;
        // A cancelled scan leaves rescanPending true, so the next startScan starts a thread
        // regardless of the scanning flag.
        rescanPending = scanCancelled;
        synchronized (scanLock) {
            scanLock.notifyAll();
        }
    }

    /**
     * Tries each entry directly inside path as a possible OTA zip, in the order File.list returns
     * them. Each accepted package is added to results, and the listener is sent a copy of the
     * list. Returns null when the scan is already cancelled; doScan ignores the returned list.
     */
    private List<String> scanDirectory(String path) {
        if (scanCancelled) {
            return null;
        }

        List<String> list = new ArrayList<String>();
        File file = new File(path);
        // list() returns null when path is not a readable directory, and then this volume
        // contributes nothing.
        String[] names = file.list();
        if (names == null) {
            return list;
        }
        for (int i = 0; i < names.length; i++) {
            // Checked for each entry, so a cancel takes effect after the current file.
            if (scanCancelled) {
                break;
            }
            String name = names[i];


            String fullname = file.getPath() + File.separator + name;
            PackageInfo packageInfo = parseZipPackage(fullname);
            if (packageInfo != null) {
                if (results != null) {
                    results.add(packageInfo);
                }
                if (listener != null) {
                    // A new copy every time, so the listener can keep it while the scan thread
                    // goes on appending to results.
                    listener.onResultsUpdated(new ArrayList<PackageInfo>(results));
                }
            }
        }

        return list;
    }
    

    /**
     * Returns a PackageInfo for an acceptable OTA zip, or null. Only visible, readable regular
     * files whose name ends in ".zip" (case-sensitive) are opened. parsePackageInfo reads all the
     * metadata lines in one pass. The package is dropped if its pre-device differs from
     * Build.DEVICE, if its from_version differs from the device's OTA version, or if it wipes data
     * outside OTA test mode. A ZipException sends the file to parseZipStreamPackage instead.
     */
    private PackageInfo parseZipPackage(String path) {
        File file = new File(path);
        if (file.isHidden() || !file.isFile() || !file.canRead()) {
            return null;
        }
        if (!path.endsWith(".zip")) {
            return null;
        }

        ZipFile zipFile = null;
        PackageInfo scanningPackage = null;
        boolean rechecking = false;
        try {
            zipFile = new ZipFile(file);
            // Without the metadata entry, the archive is not treated as an OTA package.
            ZipEntry entry = zipFile.getEntry(OTA_METADATA_PATH);
            if (entry == null) {
                return null;
            }
            InputStream is = zipFile.getInputStream(entry);
            scanningPackage = parsePackageInfo(is);
            String deviceName = scanningPackage.deviceName;
            OpLog.logWarning(TAG,"deviceName:"+deviceName+", current:"+ Build.DEVICE);
            // An absent or empty pre-device value means the package is not tied to one device, and
            // it passes.
            if (!TextUtils.isEmpty(deviceName) && !Build.DEVICE.equals(deviceName)) {
                return null;
            }

            // Both fields are set only by parseIdLineInto, after an ota-id or ota_version line has
            // at least four '_' sections.
            if (scanningPackage.otaIdLine != null || scanningPackage.version != null) {

                // parsePackageInfo has already read this stream to the end and closed it, so the
                // entry is reopened from the ZipFile for the isAndroidO pass.
                is.close();

                if (isAndroidO(zipFile.getInputStream(entry))) {
                    scanningPackage.androidVersion = "8.1";
                }
                // A package that names a from_version is kept only when that value equals the
                // device's OTA version; without a from_version line, any device version passes.
                if (scanningPackage.fromVersion != null &&
                        !scanningPackage.fromVersion.equals(DeviceInfoUtils.getOtaVersion())) {
                    OpLog.logWarning(TAG, "no fromVersion has been found!");
                    return null;
                }
                scanningPackage.path = path;
                // Packages marked as wiping data or downgrading are listed only in OTA test mode.
                if (scanningPackage.wipe) {
                    if (!SystemUtils.isOtaTestMode()) {
                        return null;
                    }
                    OpLog.logDebug(TAG,"wipe");
                }

                // compareWithDevice returns -1 only when the device version is unknown or the
                // machine types differ; its results 0 and 1 both pass this test.
                scanningPackage.compatible = (compareWithDevice(scanningPackage) >= 0);

                scanningPackage.sizeBytes = file.length();
                // formatSize picks binary or decimal units depending on CommonUtils.isNewerThanO.
                scanningPackage.sizeText = formatSize(scanningPackage.sizeBytes);
                SilentLogger.info(TAG,"abc LocalScanner scanningPackage info.size = " + scanningPackage.sizeBytes);
                return scanningPackage;
            }
            // The metadata has no usable id line. Outside OTA test mode the file is skipped; in
            // test mode it is listed with only path and size set, so version stays null and
            // compatible stays false.
            if (!SystemUtils.isOtaTestMode()) {
                return null;
            }
            OpLog.logWarning(TAG,"no ota-id or ota-version has been found!");
            scanningPackage=new PackageInfo();
            scanningPackage.path = path;
            scanningPackage.sizeBytes =  file.length();
            scanningPackage.sizeText = formatSize(scanningPackage.sizeBytes);
            return scanningPackage;
        } catch (ZipException e) {
            // ZipFile rejected the archive format; the finally block closes whatever was opened
            // before the stream reader tries the file.
            rechecking = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure, such as an index or null error while parsing, returns what was
            // built so far: null if parsePackageInfo itself threw, otherwise the partly filled
            // package.
            e.printStackTrace();
            return scanningPackage;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // fall back to reading the archive as a stream
        if (rechecking) {
            return parseZipStreamPackage(path);
        }
        return null;

    }
    
    /**
     * Fallback for archives ZipFile could not open: walks the entries with ZipInputStream to the
     * metadata entry and reads it fully into memory. The checks match those in parseZipPackage,
     * but the fields come from separate readers that each take the first matching line. So here
     * the first ota-id or ota_version line decides the version, whereas parsePackageInfo keeps the
     * last one that parses.
     */
    private PackageInfo parseZipStreamPackage(String path) {
        PackageInfo packageInfo = null;
        OpLog.logInfo(TAG,"scanningPackage2 path:" + path);
        File file = new File(path);
        if (file.isHidden() || !file.isFile() || !file.canRead()) {
            return null;
        }
        if (!path.endsWith(".zip")) {
            return null;
        }

        ZipInputStream zipInputStream = null;
        try {
            OpLog.logInfo(TAG,"attempt decompression file:" + file.getAbsolutePath());
            zipInputStream = new ZipInputStream(new FileInputStream(path));
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {//find META-INF/com/android/metadata on the zip
                // getNextEntry leaves the stream at the start of the returned entry's data, so
                // breaking here lets the reads below take the metadata bytes. If the loop ends
                // with a null entry, the archive has no metadata and the method returns null.
                if(OTA_METADATA_PATH.equals(entry.getName())){
                    break;
                }
            }
            if(entry != null){
                // Every reader helper closes the stream it is given and reads it to the end, so the
                // metadata entry is read once and each helper gets a fresh stream over the bytes.
                ByteArrayOutputStream metadataBytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // ZipInputStream.read returns -1 at the end of the current entry, so this copies
                // only the metadata entry's bytes.
                while ((count = zipInputStream.read(buffer)) != -1) {
                    metadataBytes.write(buffer, 0, count);
                }
                byte[] metadata = metadataBytes.toByteArray();
                String deviceName=readPreDevice(new ByteArrayInputStream(metadata));
                OpLog.logWarning(TAG,"deviceName:"+deviceName+", current:"+Build.DEVICE);
                // readPreDevice returns null when there is no pre-device line and an empty value
                // when the line has nothing after '='; both count as not tied to a device.
                if (TextUtils.isEmpty(deviceName)||Build.DEVICE.equals(deviceName)) {
                    // Null when there is no id line, or when the first one has no value or fewer
                    // than four '_' sections. An index error from a malformed version part is
                    // caught below and also yields null.
                    packageInfo=parseIdLineFromStream(new ByteArrayInputStream(metadata));
                    if (packageInfo != null) {
                        if (isAndroidO(new ByteArrayInputStream(metadata))) {
                            packageInfo.androidVersion = "8.1";
                        }
                        packageInfo.fromVersion = readFromVersion(new ByteArrayInputStream(metadata));//get the from-version from file;
                        if(packageInfo.fromVersion != null && !packageInfo.fromVersion.equals(DeviceInfoUtils.getOtaVersion())){
                            zipInputStream.close();
                            OpLog.logWarning(TAG,"no fromVersion has been found!");
                            return null;
                        }

                        packageInfo.path = path;

                        // detectWipeFlag matches whole lines only; its result replaces the default
                        // of false.
                        packageInfo.wipe = detectWipeFlag(new ByteArrayInputStream(metadata));//find wipe data, wipe or downgrade line
                        if (packageInfo.wipe) {
                            if(!SystemUtils.isOtaTestMode()){
                                zipInputStream.close();
                                return null;
                            }
                            OpLog.logDebug(TAG,"is wipe package");
                        }

                        packageInfo.compatible = (compareWithDevice(packageInfo) >= 0);

                        packageInfo.sizeBytes = file.length();
                        packageInfo.sizeText = formatSize(packageInfo.sizeBytes);
                        SilentLogger.info(TAG,"abc LocalScanner scanningPackage info.size = " + packageInfo.sizeBytes);

                        // Timestamp, tag and OS type are read only for accepted packages;
                        // parseZipPackage gets the same fields from the single pass of
                        // parsePackageInfo.
                        packageInfo.timestamp = readPostTimestamp(new ByteArrayInputStream(metadata));
                        OpLog.logDebug(TAG,"timeStamp:" + packageInfo.timestamp);
                        packageInfo.tag = readOtaTag(new ByteArrayInputStream(metadata));
                        packageInfo.oplusOsType = readOplusOsType(new ByteArrayInputStream(metadata));
                        OpLog.logInfo(TAG,"scanningPackage2 The oplusOSType is " + packageInfo.oplusOsType);
                        OpLog.logDebug(TAG,"TAG:"+packageInfo.tag);
                        zipInputStream.close();
                        return packageInfo;
                    }
                    // Same test-mode placeholder as in parseZipPackage, with only path and size
                    // set.
                    zipInputStream.close();
                    if(!SystemUtils.isOtaTestMode()) {
                        return null;
                    }
                    OpLog.logWarning(TAG, "no ota-id or ota-version has been found!");
                    packageInfo=new PackageInfo();
                    packageInfo.path =path ;
                    packageInfo.sizeBytes = file.length();
                    packageInfo.sizeText = formatSize(packageInfo.sizeBytes);
                    OpLog.logDebug(TAG,"return info");
                    return packageInfo;

                }

            }
        } catch (ZipException e) {
            // Neither reader could parse the archive, so the file is skipped and null is returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // As in parseZipPackage, any other exception returns whatever packageInfo holds at
            // that point, which is null if parseIdLine threw.
            return packageInfo;
        } finally {     //close zipInputStream
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Rates a package against the cached device version. Returns -1 if the device version is
     * unknown or the machine types differ (ignoring case). Returns 1 if the variants differ, if
     * the device's software version sorts after the package's, or if the package is dated earlier.
     * Otherwise returns 0. Software versions compare as strings, so "C.10" sorts before "C.9". The
     * package must have a non-null version.
     */
    private int compareWithDevice(PackageInfo packageInfo) {
        VersionInfo device = deviceVersion;
        VersionInfo pkg = packageInfo.version;

        if (device == null) {
            return -1;
        }

        if (!device.machineType.equalsIgnoreCase(pkg.machineType)) {
            return -1;
        }

        // The variants are compared in both directions, so a variant present on only one side also
        // counts as a difference.
        if (device.variant != null && !device.variant.equalsIgnoreCase(pkg.variant)) {
            return 1;
        }
        if (pkg.variant != null && !pkg.variant.equalsIgnoreCase(device.variant)) {
            return 1;
        }

        if (device.softwareVersion.compareTo(pkg.softwareVersion) > 0) {
            return 1;
        }

        if (pkg.dateMillis < device.dateMillis) {
            return 1;
        }

        return 0;
    }

    /**
     * Splits the device's OTA version property on '_' and returns null with fewer than four
     * sections. Five sections are read as machine_hardware_software_date_variant. Any other count
     * is read as machine[-variant]_hardware.software1.software2_date. For example,
     * "M1-EEA_11.C.05_0050_<date>" gives machine "M1", variant "EEA", hardware "11" and software
     * "C.05". The date section goes through parseDateToMillis.
     */
    private VersionInfo readDeviceVersion() {
        String otaVersion = SystemProperties.get(OTA_PROP_KEY);
        String[] sections = otaVersion.split("_");
        OpLog.logDebug(TAG, "sections.length:" + sections.length);
        if (sections.length < 4) return null;
        VersionInfo version = new VersionInfo();

        if (sections.length == 5) {
            version.machineType = sections[0];
            version.hardwareVersion = sections[1];
            version.softwareVersion = sections[2];
            version.dateMillis = parseDateToMillis(sections[3]);
            if (sections.length > 4) {
                version.variant = sections[4];
            }
        } else {
            // A '-' in the first section separates the machine type from the variant.
            String[] machineParts = sections[0].split("-");
            if (machineParts.length > 1) {
                version.machineType = sections[0].split("-")[0];
            } else {
                version.machineType = sections[0];
            }
            String hardSoftVersion = sections[1];
            // Needs at least three dot-separated parts; fewer throws
            // ArrayIndexOutOfBoundsException, which doScan takes as an unreadable property.
            String[] hardSoftString = hardSoftVersion.split("\\.");
            version.hardwareVersion = hardSoftString[0];
            version.softwareVersion = hardSoftString[1] + "." + hardSoftString[2];
            version.dateMillis = parseDateToMillis(sections[3]);
            if (sections[0].split("-").length > 1) {
                version.variant = sections[0].split("-")[1];
            }
        }
        OpLog.logInfo(TAG, "==version.machineType = " + version.machineType);
        OpLog.logInfo(TAG, "==version.hardwareVersion = " + version.hardwareVersion);
        OpLog.logInfo(TAG, "==version.softwareVersion = " + version.softwareVersion);
        OpLog.logInfo(TAG, "==version.date = " + version.dateMillis);

        return version;
    }

    /**
     * check whether the package wipes data or downgrades, for "wipe-data=1", "wipe=1" or "ota-downgrade=yes"
     * @param is inputstream
     * @return true if such a line was found, false otherwise
     */
    private boolean detectWipeFlag(InputStream is) {
        OpLog.logDebug(TAG,"abc LocalScanner detectPackageWipeFlag");
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader bufReader = new BufferedReader(isReader);
        try {
            String line = bufReader.readLine();
            while (line != null) {
                if (0 == line.compareTo(WIPE_DATA_LINE) ||
                        0 == line.compareTo(WIPE_LINE) || 0 == line.compareTo(DOWNGRADE_LINE)) {
                    OpLog.logDebug(TAG,"wipe or downgrade");

                    return true;
                }
                line = bufReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufReader.close();
                isReader.close();
            } catch (IOException e) {}
        }
        return false;
    }

    /**
     * Reads every metadata line once and fills a new PackageInfo. Id lines go through
     * parseIdLineInto, and a later id line that parses replaces an earlier one. The tag is the
     * second '.' part of an ota_version value with at least three parts, so "A.B.C" gives "B". The
     * wipe flag comes from exact lines, and pre-device, from_version, post-timestamp and OS type
     * take the value after the first '='. A NumberFormatException from a date or the OS type ends
     * reading early and keeps the fields set so far; other runtime exceptions reach the caller.
     * The stream is closed on return.
     */
    private PackageInfo parsePackageInfo(InputStream is) {
        PackageInfo pi = new PackageInfo();
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader bufReader = new BufferedReader(isReader);
        try {
            String line = bufReader.readLine();
            while (line != null) {
                if (line.startsWith(OTA_ID_PREFIX) || line.startsWith(OTA_VERSION_PREFIX)) {
                    parseIdLineInto(line, pi);
                    if (line.startsWith(OTA_VERSION_PREFIX)) {
                        int pos = line.indexOf('=');
                        // When '=' is found, pos is always below the length, so a line ending at
                        // '=' stores an empty value.
                        if (pos != -1 && pos < line.length()) {
                            String id = line.substring(pos + 1);
                            String[] sections = id.split("\\.");
                            if(sections != null && sections.length > 2){
                                pi.tag = sections[1];
                            }
                        }
                    }
                    OpLog.logInfo(TAG, "TAG_OTA = " + pi.otaIdLine + "   " + pi.version);
                } else if (0 == line.compareTo(WIPE_DATA_LINE) ||
                        0 == line.compareTo(WIPE_LINE) || 0 == line.compareTo(DOWNGRADE_LINE)) {
                    OpLog.logDebug(TAG,"wipe or downgrade");

                    pi.wipe = true;
                } else if (line.startsWith(PRE_DEVICE_PREFIX)) {
                    int pos = line.indexOf('=');
                    if (pos != -1 && pos < line.length()) {
                        String name = line.substring(pos + 1);
                        pi.deviceName = name;

                    }
                } else if (line.startsWith(WIPE_PREFIX)) {
                    int pos = line.indexOf('=');
                    if (pos != -1 && pos < line.length()) {
                        String name = line.substring(pos + 1);
                        OpLog.logInfo(TAG, "wipe = " + name);
                    }
                } else if (line.startsWith(FROM_VERSION_PREFIX)) {
                    int pos = line.indexOf('=');
                    if (pos != -1 && pos < line.length()) {
                        String from_version = line.substring(pos + 1);
                        pi.fromVersion = from_version;
                    }
                } else if (line.startsWith(POST_TIMESTAMP_PREFIX)) {
                    int pos = line.indexOf('=');
                    if (pos != -1 && pos < line.length()) {
                        String timestamp = line.substring(pos + 1);
                        pi.timestamp = timestamp;
                    }
                } else if (line.startsWith(OS_TYPE_PREFIX)) {
                    int pos = line.indexOf('=');
                    if (pos != -1 && pos < line.length()) {
                        String oplusOsType = line.substring(pos + 1);
                        // A non-numeric value throws NumberFormatException, which is caught below
                        // and ends the loop.
                        pi.oplusOsType = Integer.parseInt(oplusOsType);
                        OpLog.logInfo(TAG, "parsePackageInfo, The oplusOSType is " + pi.oplusOsType);
                    }
                }
                line = bufReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            try {
                bufReader.close();
                isReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return pi;
    }

    /**
     * parse the first ota-id or ota_version line of the stream
     * @param is InputStream
     * @return PackageInfo, or null if no such line was found
     */
    private PackageInfo parseIdLineFromStream(InputStream is) {
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader bufReader = new BufferedReader(isReader);

        PackageInfo packageInfo = null;
        try {
            String line = bufReader.readLine();
            while (line != null) {
                //match ota-id= or ota_version=
                if (line.startsWith(OTA_ID_PREFIX) || line.startsWith(OTA_VERSION_PREFIX)) {
                    packageInfo = parseIdLine(line);
                    break;
                }
                line = bufReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufReader.close();
                isReader.close();
            } catch (IOException e) {}
        }

        return packageInfo;
    }

    /**
     * read the from_version value of the metadata
     * @param is InputStream
     * @return String
     */
    private String readFromVersion(InputStream is) {
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader bufReader = new BufferedReader(isReader);
        String from = null;
        try {
            String line = bufReader.readLine();
            while (line != null) {
                if (line.startsWith(FROM_VERSION_PREFIX)) {
                    int pos = line.indexOf('=');
                    // A from_version line without a value yields null, the same as no line, so it
                    // imposes no version check.
                    if (pos == -1) return null;
                    if (pos + 1 >= line.length()) return null;
                    from = line.substring(pos + 1);
                    return from;
                }
                line = bufReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufReader.close();
                isReader.close();
            } catch (IOException e) {}
        }

        return from;
    }

    /**
     * Builds a new PackageInfo from one id line, or returns null if the line has no value or fewer
     * than four '_' sections. Five sections are read as
     * machine[-variant]_hardware_software_build_date, with the build before the date, unlike the
     * five-section device layout. Any other count is read as
     * machine[-variant]_hardware.software1.software2_build_date; for example,
     * "M1-EEA_11.C.05_0050_<date>" gives hardware "11", software "C.05" and build "0050". A dotted
     * part with fewer than three pieces throws ArrayIndexOutOfBoundsException to the caller.
     */
    private PackageInfo parseIdLine(String line) {
        OpLog.logInfo(TAG, "parse id line: " + line);
        int pos = line.indexOf('=');
        if (pos == -1) return null;
        if (pos + 1 >= line.length()) return null;
        String id = line.substring(pos + 1);

        String[] sections = id.split("_");
        if (4 > sections.length) return null;

        VersionInfo version = new VersionInfo();


        String[] split=sections[0].split("-");
        version.machineType = split[0];
        if (split.length>1) version.variant = split[1];

        PackageInfo packageInfo = new PackageInfo();
        packageInfo.otaIdLine = id;


            if(sections.length ==5) {
                version.hardwareVersion = sections[1];
                version.softwareVersion = sections[2];
                version.dateMillis = parseDateToMillis(sections[4]);
                packageInfo.buildNumber = sections[3];
            } else {

                String hardSoftVersion= sections[1];
                OpLog.logInfo(TAG, "---------hardSoftVersion = "+hardSoftVersion);

                String[] hardSoftString =hardSoftVersion.split("\\.");
                OpLog.logInfo(TAG, "---------hardSoftString = "+hardSoftString.toString());

                version.hardwareVersion = hardSoftString[0];
                version.softwareVersion =hardSoftString[1]+"."+hardSoftString[2];
                version.dateMillis = parseDateToMillis(sections[3]);
                packageInfo.buildNumber = sections[2];
            }
            OpLog.logInfo(TAG, "---------version.hardwareVersion = "+version.hardwareVersion);
            OpLog.logInfo(TAG, "---------version.softwareVersion = "+version.softwareVersion);


        packageInfo.version = version;
        return packageInfo;
    }

    /**
     * Same parsing as parseIdLine, but it writes into packageInfo and returns quietly when the
     * line is unusable. otaIdLine is assigned before the version parts are read, so if a date or
     * hardware part then throws, otaIdLine is set while version keeps its previous value.
     */
    private void parseIdLineInto(String line, PackageInfo packageInfo) {
        OpLog.logInfo(TAG, "parse id line: " + line);
        int pos = line.indexOf('=');
        if (pos == -1) return;
        if (pos + 1 >= line.length()) return;

        String id = line.substring(pos + 1);
        String[] sections = id.split("_");
        if (4 > sections.length) {
            return;
        }
        VersionInfo version = new VersionInfo();

        String[] machineParts = sections[0].split("-");
        version.machineType = machineParts[0];
        if (machineParts.length > 1) {
            version.variant = machineParts[1];
        }
        packageInfo.otaIdLine = id;
        if (sections.length == 5) {
            version.hardwareVersion = sections[1];
            version.softwareVersion = sections[2];
            version.dateMillis = parseDateToMillis(sections[4]);
            packageInfo.buildNumber = sections[3];
        } else {
            String hardSoftVersion = sections[1];
            OpLog.logInfo(TAG, "---------hardSoftVersion = " + hardSoftVersion);
            String[] hardSoftString = hardSoftVersion.split("\\.");
            OpLog.logInfo(TAG, "---------hardSoftString = " + Arrays.toString(hardSoftString));
            version.hardwareVersion = hardSoftString[0];
            version.softwareVersion = hardSoftString[1] + "." + hardSoftString[2];
            version.dateMillis = parseDateToMillis(sections[3]);
            packageInfo.buildNumber = sections[2];
        }
        OpLog.logInfo(TAG, "---------version.hardwareVersion = " + version.hardwareVersion);
        OpLog.logInfo(TAG, "---------version.softwareVersion = " + version.softwareVersion);

        packageInfo.version = version;
    }

    /**
     * Value of the first pre-device line: null when there is none, and empty when the line has
     * nothing after '='.
     */
    private String readPreDevice(InputStream is) {
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader bufReader = new BufferedReader(isReader);
        String name = null;
        try {
            String line = bufReader.readLine();
            while (line != null) {
                if (line.startsWith(PRE_DEVICE_PREFIX)) {
                    int pos = line.indexOf('=');
                    if (pos == -1) return "";
                    if (pos + 1 >= line.length()) return "";
                    name = line.substring(pos + 1);
                    return name;
                }
                line = bufReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufReader.close();
                isReader.close();
            } catch (IOException e) {}
        }

        return name;
    }

    /**
     * Turns the leading date digits of a section into epoch milliseconds in the default time zone;
     * sections shorter than eight characters give -1. Text starting with "20" reads its first
     * eight digits as four-digit year, month and day. Otherwise the first six digits are a
     * two-digit year plus 2000, then month and day. Later characters are ignored, and non-digits
     * throw NumberFormatException.
     */
    private static long parseDateToMillis(String date) {
        if (date.length() < 8) return -1;
        int year, month, day;

        if (date.startsWith("20")) {
            year = Integer.parseInt(date.substring(0, 4));
            month = Integer.parseInt(date.substring(4, 6));
            day = Integer.parseInt(date.substring(6, 8));
        } else {
            year = Integer.parseInt(date.substring(0, 2)) + 2000;
            month = Integer.parseInt(date.substring(2, 4));
            day = Integer.parseInt(date.substring(4, 6));
        }

        GregorianCalendar g = new GregorianCalendar(Locale.CHINA);
        // Only year, month and day are set, so hour, minute, second and millisecond keep the
        // current time. Calendar months count from 0.
        g.set(year, month - 1, day);
        return g.getTimeInMillis();
    }

    /**
     * Prints the month (1 to 12) and day, so the round trip with parseDateToMillis gives back the
     * same digits, e.g. "0507".
     */
    private static String formatMonthDay(long dateMillis) {
        GregorianCalendar g = new GregorianCalendar(Locale.CHINA);
        g.setTimeInMillis(dateMillis);
        int month = g.get(Calendar.MONTH) + 1;
        int day = g.get(Calendar.DAY_OF_MONTH);
        return String.format("%02d%02d", month, day);
    }

    /**
     * Gives the size with two decimals in the largest unit whose ratio is above 1. For example,
     * 1,572,864 bytes gives "1.50MB", while exactly 1024 bytes gives "1024.00B" because the KB
     * ratio is 1.0, which is not above 1.
     */
    private String formatSize(long size) {
        if(CommonUtils.isNewerThanO()){
            return formatSizeDecimal(size);
        }

        float sizeFloat = (float)size / GB_BINARY;
        if (sizeFloat > 1) {
            return appendSizeUnit(SIZE_FORMAT.format(sizeFloat) + "GB", "GB");
        }
        sizeFloat = (float)size / MB_BINARY;
        if (sizeFloat > 1) {
            return appendSizeUnit(SIZE_FORMAT.format(sizeFloat) + "MB", "MB");
        }
        sizeFloat = (float)size / KB_BINARY;
        if (sizeFloat > 1) {
            return appendSizeUnit(SIZE_FORMAT.format(sizeFloat) + "KB", "KB");
        }
        // Zero prints "0.00" directly; other byte counts print as whole numbers and get ".00" from
        // appendSizeUnit, so 512 gives "512.00B".
        return appendSizeUnit((size == 0 ? "0.00" : String.valueOf(size)) + "B", "B");
    }

    /**
     * Same steps with 1000-based units: 2,500,000 bytes gives "2.50MB", and 1000 bytes gives
     * "1000.00B".
     */
    private String formatSizeDecimal(long size) {
        float sizeFloat = (float)size / GB_DECIMAL;
        if (sizeFloat > 1) {
            return appendSizeUnit(SIZE_FORMAT.format(sizeFloat) + "GB", "GB");
        }
        sizeFloat = (float)size / MB_DECIMAL;
        if (sizeFloat > 1) {
            return appendSizeUnit(SIZE_FORMAT.format(sizeFloat) + "MB", "MB");
        }
        sizeFloat = (float)size / KB_DECIMAL;
        if (sizeFloat > 1) {
            return appendSizeUnit(SIZE_FORMAT.format(sizeFloat) + "KB", "KB");
        }
        return appendSizeUnit((size == 0 ? "0.00" : String.valueOf(size)) + "B", "B");
    }

    /**
     * Inserts ".00" before the unit when the text holds no '.'. indexOf finds the first occurrence
     * of the unit, which for these callers is the suffix just appended after the digits.
     */
    private String appendSizeUnit(String sizeStr, String unit) {
        if(!sizeStr.contains(".")) {
            return sizeStr.substring(0, sizeStr.indexOf(unit)) + SIZE_PATTERN.substring(2) + unit;
        }
        return sizeStr;
    }

    /**
     * Value of the first post-timestamp line, kept as text: null when there is none, and empty
     * when the line has no value. A read error is logged, and the result is then null.
     */
    private String readPostTimestamp(InputStream is) {
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader bufReader = new BufferedReader(isReader);
        String timestamp = null;
        try {
            String line = bufReader.readLine();
            while (line != null) {
                if (line.startsWith(POST_TIMESTAMP_PREFIX)) {
                    int pos = line.indexOf('=');
                    if (pos == -1) return "";
                    if (pos + 1 >= line.length()) return "";
                    timestamp = line.substring(pos + 1);
                    return timestamp;
                }
                line = bufReader.readLine();
            }
        } catch (IOException e) {
            OpLog.logError(TAG, "parse ts failed:" + e.getMessage());
        } finally {
            try {
                bufReader.close();
                isReader.close();
            } catch (IOException e) {
                OpLog.logError(TAG, "close stream failed:" + e.getMessage());
            }
        }

        return timestamp;
    }

    /**
     * Tag from the first ota_version line: the second '.' part when the value has at least three
     * parts, otherwise null. Also null when no such line exists.
     */
    private String readOtaTag(InputStream is) {
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader bufReader = new BufferedReader(isReader);
        String tag = null;
        try {
            String line = bufReader.readLine();
            while (line != null) {
                if (line.startsWith(OTA_VERSION_PREFIX)) {
                    int pos = line.indexOf('=');
                    if (pos == -1) return null;
                    if (pos + 1 >= line.length()) return null;
                    String id = line.substring(pos + 1);
                    String[] sections = id.split("\\.");
                    if(sections != null && sections.length > 2){
                        tag = sections[1];
                        OpLog.logDebug(TAG, "tag:" + tag);
                    }
                    return tag;
                }
                line = bufReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufReader.close();
                isReader.close();
            } catch (IOException e) {}
        }
        return tag;
    }

    /**
     * OS type from the first oplus_os_type line, as an int; -1 when the line is missing, has no
     * value or is not a number.
     */
    private int readOplusOsType(InputStream is) {
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader bufReader = new BufferedReader(isReader);
        int oplusOsType = -1;
        try {
            String line = bufReader.readLine();
            while (line != null) {
                if (line.startsWith(OS_TYPE_PREFIX)) {
                    int pos = line.indexOf('=');
                    if (pos == -1) return -1;
                    if (pos + 1 >= line.length()) return -1;
                    String sOsType = line.substring(pos + 1);
                    oplusOsType = Integer.parseInt(sOsType);
                    return oplusOsType;
                }
                line = bufReader.readLine();
            }
        } catch (IOException e) {
            OpLog.logError(TAG, "parse ts failed:" + e.getMessage());
        } catch (NumberFormatException e) {
            OpLog.logError(TAG, "parse value failed:" + e.getMessage());
        } finally {
            try {
                bufReader.close();
                isReader.close();
            } catch (IOException e) {
                OpLog.logError(TAG, "close stream failed:" + e.getMessage());
            }
        }
        return oplusOsType;
    }

    /**
     * True as soon as a line begins with "android_version=O"; reading stops there, and the stream
     * is closed in either case.
     */
    private boolean isAndroidO(InputStream is) {
        OpLog.logDebug("jdoe-debug","isAndroidO");
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader bufReader = new BufferedReader(isReader);
        try {
            String line = bufReader.readLine();
            while (line != null) {
                if (line.startsWith(ANDROID_O_LINE)) {
                    OpLog.logDebug("jdoe-debug","Android O");

                    return true;
                }
                line = bufReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufReader.close();
                isReader.close();
            } catch (IOException e) {}
        }
        return false;
    }

    /**
     * Version parts parsed from an OTA id string, either the device's own or a package's;
     * dateMillis is -1 when the date section was shorter than eight characters.
     */
    public static class VersionInfo {
        public String machineType;
        public String variant;
        public String hardwareVersion;
        public String softwareVersion;
        public long dateMillis;

        public VersionInfo() {
        }

        /**
         * Field-by-field copy; every field is a String or a long, so the two objects share no
         * mutable state.
         */
        public VersionInfo(VersionInfo v) {
            machineType = v.machineType;
            variant = v.variant;
            hardwareVersion = v.hardwareVersion;
            softwareVersion = v.softwareVersion;
            dateMillis = v.dateMillis;
        }

        /**
         * Prints machine_hardware_software_variant_dateMillis, with "null" for a missing variant.
         */
        @Override
        public String toString() {
            return String.format("%s_%s_%s_%s_%d", machineType, hardwareVersion, softwareVersion,
                    variant, dateMillis);
        }
    }

    /**
     * One OTA package found by a scan. The test-mode placeholder, built when the metadata has no
     * usable id line, sets only path, sizeBytes and sizeText, leaving version null and compatible
     * false.
     */
    public static class PackageInfo {
        public String path;
        public String buildNumber;
        public VersionInfo version;
        public boolean wipe;
        public boolean compatible;
        public long sizeBytes;
        public String sizeText;
        public String otaIdLine;
        public String deviceName;
        public String timestamp;
        public String tag;
        public String androidVersion;
        /**
         * -1 means no usable oplus_os_type line was read.
         */
        public int oplusOsType = -1;
        public String fromVersion;

        public PackageInfo() {

        }

        /**
         * The copy's version is a new VersionInfo, so changing one package's version fields leaves
         * the other's alone; p.version must be non-null.
         */
        public PackageInfo(PackageInfo p) {
            path = p.path;
            buildNumber = p.buildNumber;
            version = new VersionInfo(p.version);
            wipe = p.wipe;
            compatible = p.compatible;
            sizeBytes = p.sizeBytes;
            otaIdLine = p.otaIdLine;
            deviceName = p.deviceName;
            timestamp = p.timestamp;
            tag = p.tag;
            androidVersion = p.androidVersion;
            oplusOsType = p.oplusOsType;
        }

        /**
         * Joins the fields as
         * machine_hardware_software_build[_variant][_wipe]_MMDD_timestamp_tag[_androidVersion]_osType,
         * printing "null" for a missing timestamp or tag; it needs a non-null version.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(version.machineType).append('_');
            builder.append(version.hardwareVersion).append('_');
            builder.append(version.softwareVersion).append('_');
            builder.append(buildNumber);
            if (version.variant != null) {
                builder.append('_').append(version.variant);
            }
            if (wipe) {
                builder.append("_wipe");
            }
            builder.append('_').append(formatMonthDay(version.dateMillis));
            builder.append('_').append(timestamp);
            builder.append('_').append(tag);
            if(!TextUtils.isEmpty(androidVersion)) {
                builder.append('_').append(androidVersion);
            }
            builder.append('_').append(oplusOsType);
            return builder.toString();
        }
    }
}
