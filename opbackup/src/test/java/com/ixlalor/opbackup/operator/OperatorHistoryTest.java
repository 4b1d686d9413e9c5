/*
 * Checks that SIM operators are recorded and reused in the update query. Rows written straight
 * into the operator table give past sightings with chosen ages, and a SIM-ready broadcast records
 * the current card. The request body built by SystemUtils is then decrypted back to JSON so its
 * operator and operator2 fields can be read.
 */
package com.ixlalor.opbackup.operator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.ixlalor.opbackup.utils.SystemUtils;
import com.ixlalor.stubs.server.RequestCrypto;
import com.ixlalor.stubs.vendor.ShadowPhoneIds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.List;

/** SIM operators seen on SIM-ready are kept for four weeks and fill the query's operator fields. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneIds.class)
public class OperatorHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts a row whose create time is now minus the given number of weeks, stored as a string
     * of epoch milliseconds; each call opens a writable database through a new DatabaseHelper.
     */
    private void insertSeen(String mccMnc, long weeksAgo) {
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(DatabaseHelper.COLUMN_MCC_MNC, mccMnc);
        row.put(DatabaseHelper.COLUMN_CREATE_TIME,
                String.valueOf(System.currentTimeMillis() - weeksAgo * DateUtils.WEEK_IN_MILLIS));
        db.insert(DatabaseHelper.TABLE_OPERATOR, null, row);
    }

    private JSONObject query() throws Exception {
        // Builds the upgrade request and opens its encrypted params field with RequestCrypto,
        // giving back the JSON that carries the operator fields.
        return RequestCrypto.open(SystemUtils.buildUpgradeRequestJson(app), "params");
    }

    @Test
    public void simReadyIsKeptAndHistoryWithinFourWeeksFillsOperator2() throws Exception {
        // seen three weeks ago, then (newer row) a card seen five weeks ago
        insertSeen("23415", 3);
        insertSeen("31026", 5);

        // One active subscription with id 1 in slot 0, the numeric operator property and a ready
        // SIM state are what the SIM-state broadcast handling reads.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "46001");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        // Advances the main looper clock by 600 ms, then polls up to 100 times at 20 ms, about two
        // seconds, for the third row, because the row may land after the looper is idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        for (int i = 0; i < 100 && OperatorDao.getInstance(app).getOperators(0).size() < 3; i++) {
            Thread.sleep(20);
        }
        List<Operator> seen = OperatorDao.getInstance(app).getOperators(0);
        // The newest row comes first: the card just recorded, with its subscription id.
        assertEquals("46001", seen.get(0).getMccMnc());
        assertEquals(1, seen.get(0).getSubId());

        // the card in the phone, plus the other card still within four weeks
        JSONObject body = query();
        assertEquals("46001", body.getString("operator"));
        // operator2 is the three-week-old card, not the five-week-old one inserted after it, which
        // is past the four weeks.
        assertEquals("23415", body.getString("operator2"));

        // without a card: the two newest unexpired cards
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos();
        body = query();
        assertEquals("46001", body.getString("operator"));
        assertEquals("23415", body.getString("operator2"));
    }
}
