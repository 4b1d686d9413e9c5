/*
 * Update server stand-in (stubs/server): the update packages the server offers, read from
 * <folder>/packages. Each NAME.zip may have a notes file NAME.notes:
 *
 *   version=<OTA version>      (else the zip's META-INF/com/android/metadata ota-id= / ota_version=)
 *   version_name=<display name>  from=<OTA version it applies to only>  md5=<override>
 *   type=0  wipe=0  recommend=0  share=  description=
 *   ---
 *   <release notes text, the app's "extract": "# title", "## heading", "• item" lines>
 *
 * Size and md5 come from the zip itself (md5 cached by size and time). A package is offered when
 * its version is newer than the device's (see isNewer) and its from= (if any) equals the device's.
 */
package com.ixlalor.stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackageStore {

    public static class Package {
        public File file;
        public String version;
        public long size;
        public String md5;
        public String notes = "";
        public final Map<String, String> fields = new LinkedHashMap<>();

        public String field(String key, String def) {
            String v = fields.get(key);
            return v == null ? def : v;
        }
    }

    private final File dir;
    private final Map<String, String> md5Cache = new ConcurrentHashMap<>();

    public PackageStore(File dir) {
        this.dir = dir;
    }

    public File getDir() {
        return dir;
    }

    /** All readable packages, read afresh so that files dropped in the folder count at once. */
    public List<Package> list() throws IOException {
        List<Package> out = new ArrayList<>();
        File[] zips = dir.listFiles((d, n) -> n.endsWith(".zip"));
        if (zips == null) {
            return out;
        }
        Arrays.sort(zips);
        for (File zip : zips) {
            Package p = read(zip);
            if (p.version != null && !p.version.isEmpty()) {
                out.add(p);
            } else {
                System.out.println("[server] skipping " + zip.getName() + ": no version in notes or metadata");
            }
        }
        return out;
    }

    /** The newest package the device on deviceVersion may take, or null. */
    public Package findUpdate(String deviceVersion) throws IOException {
        Package best = null;
        for (Package p : list()) {
            String from = p.fields.get("from");
            if (from != null && !from.isEmpty() && !from.equalsIgnoreCase(deviceVersion)) {
                continue;
            }
            if (isNewer(p.version, deviceVersion) && (best == null || isNewer(p.version, best.version))) {
                best = p;
            }
        }
        return best;
    }

    public Package byVersion(String version) throws IOException {
        for (Package p : list()) {
            if (p.version.equalsIgnoreCase(version)) {
                return p;
            }
        }
        return null;
    }

    Package read(File zip) throws IOException {
        Package p = new Package();
        p.file = zip;
        p.size = zip.length();
        String base = zip.getName().substring(0, zip.getName().length() - 4);
        File notes = new File(zip.getParentFile(), base + ".notes");
        if (notes.isFile()) {
            StringBuilder text = new StringBuilder();
            boolean inText = false;
            for (String line : Files.readAllLines(notes.toPath(), StandardCharsets.UTF_8)) {
                if (inText) {
                    text.append(line).append('\n');
                } else if (line.trim().equals("---")) {
                    inText = true;
                } else if (line.contains("=") && !line.startsWith("#")) {
                    int eq = line.indexOf('=');
                    p.fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
            p.notes = text.toString();
        }
        p.version = p.fields.containsKey("version") ? p.fields.get("version") : metadataVersion(zip);
        String key = zip.getAbsolutePath() + ":" + p.size + ":" + zip.lastModified();
        String md5 = md5Cache.get(key);
        if (md5 == null) {
            md5 = md5(zip);
            md5Cache.put(key, md5);
        }
        p.md5 = p.fields.containsKey("md5") ? p.fields.get("md5") : md5;
        return p;
    }

    /** First ota-id= or ota_version= line of META-INF/com/android/metadata, as the app reads it. */
    static String metadataVersion(File zip) {
        try (ZipFile zf = new ZipFile(zip)) {
            ZipEntry e = zf.getEntry("META-INF/com/android/metadata");
            if (e == null) {
                return null;
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(zf.getInputStream(e),
                    StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.startsWith("ota-id=") || line.startsWith("ota_version=")) {
                        return line.substring(line.indexOf('=') + 1).trim();
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("[server] " + zip.getName() + " is not a readable zip: " + e.getMessage());
        }
        return null;
    }

    static String md5(File f) throws IOException {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * OTA versions look like machine[-variant]_hw.sw_x_date (the app's LocalScanner reads them so).
     * A candidate is newer only for the same device, i.e. the same first '_' section (machine and
     * variant, ignoring case), and when the rest sorts higher in natural order: digit runs compare
     * as numbers, other runs as text ignoring case ("11.C.9" < "11.C.10").
     */
    public static boolean isNewer(String candidate, String device) {
        if (candidate == null || device == null || device.isEmpty()) {
            return false;
        }
        int c = candidate.indexOf('_');
        int d = device.indexOf('_');
        String cMachine = c < 0 ? candidate : candidate.substring(0, c);
        String dMachine = d < 0 ? device : device.substring(0, d);
        if (!cMachine.equalsIgnoreCase(dMachine)) {
            return false;
        }
        return naturalCompare(c < 0 ? "" : candidate.substring(c + 1), d < 0 ? "" : device.substring(d + 1)) > 0;
    }

    static int naturalCompare(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            boolean da = Character.isDigit(a.charAt(i));
            boolean db = Character.isDigit(b.charAt(j));
            int ie = run(a, i, da);
            int je = run(b, j, db);
            String ra = a.substring(i, ie);
            String rb = b.substring(j, je);
            int r;
            if (da && db) {
                String na = ra.replaceFirst("^0+(?=.)", "");
                String nb = rb.replaceFirst("^0+(?=.)", "");
                r = na.length() != nb.length() ? Integer.compare(na.length(), nb.length()) : na.compareTo(nb);
            } else {
                r = ra.compareToIgnoreCase(rb);
            }
            if (r != 0) {
                return r;
            }
            i = ie;
            j = je;
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    private static int run(String s, int from, boolean digits) {
        int k = from;
        while (k < s.length() && Character.isDigit(s.charAt(k)) == digits) {
            k++;
        }
        return k;
    }
}
