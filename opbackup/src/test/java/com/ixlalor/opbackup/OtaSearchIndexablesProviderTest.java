/*
 * Checks that the provider from the manifest answers a Settings search query for XML resources
 * with exactly one row for the update screen. The row must hold its preference XML, its icon, and
 * an intent with the MAIN action aimed at CheckUpdateActivity2 in this package.
 */
package com.ixlalor.opbackup;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchIndexablesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings search asks the provider, as declared in the manifest, for the update screen's row. */
@RunWith(RobolectricTestRunner.class)
public class OtaSearchIndexablesProviderTest {

    @Test
    public void settingsSearchGetsTheUpdateScreenRow() {
        // created from its manifest entry; attachInfo refuses one that lacks what settings search needs
        Robolectric.buildContentProvider(OtaSearchIndexablesProvider.class).create();
        // The query goes through the content resolver to the com.ixlalor.opbackup.search
        // authority, so the provider created above must be registered under it; try-with-resources
        // closes the cursor.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(
                "content://com.ixlalor.opbackup.search/" + SearchIndexablesContract.INDEXABLES_XML_RES_PATH),
                null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // Columns are read by the contract's index constants, so the provider must build the
            // row in that column order.
            assertEquals(R.xml.op_category, row.getInt(SearchIndexablesContract.COLUMN_INDEX_XML_RES_RESID));
            assertEquals(R.drawable.ic_system_update, row.getInt(SearchIndexablesContract.COLUMN_INDEX_XML_RES_ICON_RESID));
            assertEquals("android.intent.action.MAIN", row.getString(SearchIndexablesContract.COLUMN_INDEX_XML_RES_INTENT_ACTION));
            assertEquals("com.ixlalor.opbackup", row.getString(SearchIndexablesContract.COLUMN_INDEX_XML_RES_INTENT_TARGET_PACKAGE));
            assertEquals(CheckUpdateActivity2.class.getName(),
                    row.getString(SearchIndexablesContract.COLUMN_INDEX_XML_RES_INTENT_TARGET_CLASS));
        }
    }
}
