/*
 * Inflates lib_test_preferences into OPPreferenceActivity before each test. It checks each OP
 * row's class and its style's layouts, and that switch and check rows toggle and persist. It
 * checks that the seek bar row persists one value per drag and that OPSeekBar reports start,
 * progress and stop. drag simulates a swipe across a 400 px wide bar.
 */
package com.ixlalor.lib.widget.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.MotionEvent;
import android.view.View;

import com.ixlalor.lib.widget.OPSeekBar;
import com.ixlalor.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The OP preference rows inside a preference screen, and the seek bar they use. */
@RunWith(RobolectricTestRunner.class)
public class OPPreferencesTest {

    private OPPreferenceActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(OPPreferenceActivity.class).setup().get();
        activity.addPreferencesFromResource(com.ixlalor.opbackup.R.xml.lib_test_preferences);
        // Rows persist to the default shared preferences, which the tests read back.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void eachRowInflatesWithItsStyle() {
        // Each entry holds a preference key, the expected class and the style whose layouts that
        // row must use; plain and list share one style.
        Object[][] rows = {
                {"plain", OPPreference.class, R.style.OnePlus_DeviceDefault_Preference_Material},
                {"check", OPCheckBoxPreference.class, R.style.OnePlus_DeviceDefault_Preference_Material_CheckBoxPreference},
                {"switch", OPSwitchPreference.class, R.style.OnePlus_DeviceDefault_Preference_Material_SwitchPreference},
                {"radio", OPRadioButtonPreference.class, R.style.OnePlus_DeviceDefault_Preference_Material_RadioButtonPreference},
                {"divider_switch", OPDividerSwitchPreference.class, R.style.OnePlus_DeviceDefault_Preference_Material_DividerSwitchPreference},
                {"dialog", OPDialogPreference.class, R.style.OnePlus_DeviceDefault_Preference_Material_DialogPreference},
                {"edit", OPEditTextPreference.class, R.style.OnePlus_DeviceDefault_Preference_Material_DialogPreference_EditTextPreference},
                {"list", OPListPreference.class, R.style.OnePlus_DeviceDefault_Preference_Material},
                {"ringtone", OPRingtonePreference.class, R.style.OnePlus_DeviceDefault_Preference_Material_RingtonePreference},
                {"seek", OPSeekBarPreference.class, R.style.OnePlus_DeviceDefault_Preference_Material_SeekBarPreference},
                {"category", OPPreferenceCategory.class, R.style.Oneplus_DeviceDefault_Preference_Material_Category},
        };
        for (Object[] row : rows) {
            String key = (String) row[0];
            Preference pref = activity.findPreference(key);
            assertEquals(row[1], pref.getClass());
            // Reads index 0 as layout and index 1 as widgetLayout from the style.
            TypedArray style = activity.obtainStyledAttributes((Integer) row[2],
                    new int[] {android.R.attr.layout, android.R.attr.widgetLayout});
            // Defaults of -1 for the layout and 0 for the widget layout mean that an attribute
            // missing from the style fails, unless the row also has that value. The key is the
            // message, so a failure names the row.
            assertEquals(key, style.getResourceId(0, -1), pref.getLayoutResource());
            assertEquals(key, style.getResourceId(1, 0), pref.getWidgetLayoutResource());
            style.recycle();
        }
        // The divider and blank rows are checked only for their layout resource.
        assertEquals(R.layout.op_ctrl_preference_divider, activity.findPreference("divider").getLayoutResource());
        assertEquals(R.layout.op_ctrl_preference_blank, activity.findPreference("blank").getLayoutResource());
    }

    @Test
    public void switchAndCheckRowsToggleAndPersist() {
        for (String key : new String[] {"switch", "check"}) {
            TwoStatePreference pref = (TwoStatePreference) activity.findPreference(key);
            // Each row starts unchecked, so the test relies on empty preferences for that key.
            assertFalse(pref.isChecked());
            // One click must both toggle the row and write the new state.
            pref.performClick(activity.getPreferenceScreen());
            assertTrue(key, pref.isChecked());
            assertTrue(key, prefs.getBoolean(key, false));
        }
    }

    @Test
    public void seekBarRowPersistsOneValuePerDrag() {
        OPSeekBarPreference pref = (OPSeekBarPreference) activity.findPreference("seek");
        final List<Object> changes = new ArrayList<>();
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                changes.add(newValue);
                return true;
            }
        });
        // Builds the row view. The platform seekbar must be hidden and the OP seek bar shown in
        // its place.
        View row = pref.getView(null, activity.getListView());
        assertEquals(View.GONE, row.findViewById(R.id.seekbar).getVisibility());
        OPSeekBar bar = row.findViewById(R.id.opseekbar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // On the 400 px bar this drags from x = 100 to x = 300.
        drag(bar, 0.25f, 0.75f);
        // Down, move and up produce exactly one change, so the value is persisted once, not on
        // every step.
        assertEquals(1, changes.size());
        assertTrue(bar.getProgress() > 50);
        // The listener receives the bar's final progress as an Integer, which equals the boxed
        // getProgress value.
        assertEquals(bar.getProgress(), changes.get(0));
        assertEquals(bar.getProgress(), prefs.getInt("seek", -1));
    }

    @Test
    public void seekBarListenerGetsStartProgressStop() {
        OPSeekBar bar = new OPSeekBar(activity);
        final List<String> events = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new OPSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(OPSeekBar seekbar, int progress, boolean fromUser) {
                // Consecutive progress callbacks collapse into one entry, so any number of them
                // counts once.
                if (events.isEmpty() || !events.get(events.size() - 1).equals("progress")) {
                    events.add("progress");
                }
            }

            @Override
            public void onStartTrackingTouch(OPSeekBar seekbar) {
                events.add("start");
            }

            @Override
            public void onStopTrackingTouch(OPSeekBar seekbar) {
                events.add("stop");
            }
        });
        drag(bar, 0.2f, 0.6f);
        // Exact order: one start, at least one progress, one stop.
        assertEquals(List.of("start", "progress", "stop"), events);
    }

    private static void drag(View bar, float from, float to) {
        // Gives the bar a 400 × 40 px frame; every event uses y = 20, the vertical middle.
        bar.layout(0, 0, 400, 40);
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 400 * from, 20, 0));
        // Moves to the midpoint: 200 × (from + to) = 400 × (from + to) / 2. For 0.2 and 0.6 that
        // is x = 160.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 200 * (from + to), 20, 0));
        // Lifts at the end position; for 0.6 that is x = 240.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 400 * to, 20, 0));
    }
}
