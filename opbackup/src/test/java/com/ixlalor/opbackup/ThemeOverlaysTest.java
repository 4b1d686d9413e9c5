/*
 * Checks the two theme overlay packages against their own sources and against the app. For each
 * theme it reads names and ids from the overlay module's R.java, reads names and ids from the
 * built overlay apk with aapt, and requires the two maps to be equal. It then requires every
 * overlaid name to appear among the app's resources in target/resources.ap_ or in PROVIDED_BY_LIB.
 * All paths are relative, so the test must run from this module's directory, with the sibling
 * black-overlay and white-overlay modules already built beside it.
 */
package com.ixlalor.opbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The black and white theme overlay packages (built by the root build before this module): each
 * holds every name of its generated R class at the id that class gives, with a value, and every
 * name it overlays also stands in the app's own resources.
 */
public class ThemeOverlaysTest {

    /** Styles the app's resources get from the lib's preference and seek bar widgets. */
    private static final Set<String> PROVIDED_BY_LIB = Set.of(
            "style/OnePlus_DeviceDefault_Preference_Material",
            "style/OnePlus_DeviceDefault_Preference_Material_CheckBoxPreference",
            "style/OnePlus_DeviceDefault_Preference_Material_DialogPreference",
            "style/OnePlus_DeviceDefault_Preference_Material_DialogPreference_EditTextPreference",
            "style/OnePlus_DeviceDefault_Preference_Material_DividerSwitchPreference",
            "style/OnePlus_DeviceDefault_Preference_Material_PreferenceScreen",
            "style/OnePlus_DeviceDefault_Preference_Material_RadioButtonPreference",
            "style/OnePlus_DeviceDefault_Preference_Material_RingtonePreference",
            "style/OnePlus_DeviceDefault_Preference_Material_SeekBarPreference",
            "style/OnePlus_DeviceDefault_Preference_Material_SwitchPreference",
            "style/Oneplus_DeviceDefault_Preference_Material_Category",
            "style/Oneplus_DeviceDefault_Widget_Material_SeekBar");

    @Test
    public void overlaysKeepTheirIdsAndOverlayOnlyAppNames() throws Exception {
        // Only the app's key set is used, so the app's ids may differ from the overlay's; keys
        // have the same type/name form as PROVIDED_BY_LIB.
        Set<String> app = dump(new File("target/resources.ap_"), "com.ixlalor.opbackup").keySet();
        for (String theme : new String[] {"black", "white"}) {
            String module = "../" + theme + "-overlay";
            // R.java is the declared side: each name the overlay promises and the id it promises
            // for it.
            Map<String, Integer> declared = readR(new File(module
                    + "/src/main/java/com/ixlalor/opbackup/" + theme + "/overlay/R.java"));
            Map<String, Integer> built = dump(new File(module + "/target/" + theme + "-overlay.apk"),
                    "com.ixlalor.opbackup." + theme + ".overlay");
            // Map equality needs the same names with the same ids. A name declared in R.java but
            // given no value in the apk is missing from built, because dump skips valueless
            // entries, so it fails here.
            assertEquals(theme, declared, built);
            for (String name : declared.keySet()) {
                assertTrue(theme + " overlays " + name + ", which the app lacks",
                        app.contains(name) || PROVIDED_BY_LIB.contains(name));
            }
        }
    }

    /** type/name to id of the fields of a generated R class. */
    private static Map<String, Integer> readR(File r) throws Exception {
        // A TreeMap keeps keys sorted, so a failing assertEquals prints both maps in the same
        // order.
        Map<String, Integer> ids = new TreeMap<>();
        String type = null;
        Pattern clazz = Pattern.compile("class (\\w+) \\{");
        Pattern field = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
        for (String line : Files.readAllLines(r.toPath(), StandardCharsets.UTF_8)) {
            Matcher c = clazz.matcher(line);
            // The outer class R also matches the class pattern. It is skipped so that type holds
            // the inner class name, such as "style", for the fields that follow it.
            if (c.find() && !c.group(1).equals("R")) {
                type = c.group(1);
            }
            Matcher f = field.matcher(line);
            if (f.find()) {
                // Integer.decode accepts both the hex form "0x7f010000" and plain decimal. That
                // field becomes, for example, "style/Foo" mapped to 2130771968.
                ids.put(type + "/" + f.group(1), Integer.decode(f.group(2)));
            }
        }
        return ids;
    }

    /** type/name to id of every resource of the package that has a value in the apk's table. */
    private static Map<String, Integer> dump(File apk, String pkg) throws Exception {
        assertTrue(apk + " is missing: build from the root pom", apk.isFile());
        Process p = new ProcessBuilder("aapt", "dump", "resources", apk.getPath()).start();
        // Reading all of stdout before waitFor keeps aapt from blocking on a full output pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails the test instead of yielding an empty map.
        assertEquals(0, p.waitFor());
        Map<String, Integer> ids = new TreeMap<>();
        // Matches each "resource 0x........ pkg:type/name:" line of this package only. The line
        // must be followed either by a typed value whose type is not 0x00 or by a bag, so entries
        // of type 0x00 are left out. MULTILINE lets ^ match at every line start.
        Matcher m = Pattern.compile("^\\s+resource (0x[0-9a-f]{8}) " + Pattern.quote(pkg)
                + ":(\\w+/\\w+): (t=0x(?!00 )\\w+ d=|<bag>)", Pattern.MULTILINE).matcher(out);
        while (m.find()) {
            // Parsing as a long and then casting keeps all 32 bits: "0x7f010000" becomes
            // 2130771968, and ids at or above 0x80000000 wrap to negative ints instead of
            // throwing.
            ids.put(m.group(2), (int) Long.parseLong(m.group(1).substring(2), 16));
        }
        return ids;
    }
}
