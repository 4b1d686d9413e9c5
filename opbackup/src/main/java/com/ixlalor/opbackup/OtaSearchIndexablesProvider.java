/*
 * Answers the settings search indexer with one XML resource, R.xml.op_category, so its entries can
 * be found in search and open CheckUpdateActivity2. queryXmlResources turns the static
 * SEARCH_ITEMS table into cursor rows, and raw data and non-indexable keys come back as empty
 * cursors with the contract's columns.
 */
package com.ixlalor.opbackup;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.SearchIndexableResource;
import android.provider.SearchIndexablesContract;
import android.provider.SearchIndexablesProvider;

public class OtaSearchIndexablesProvider extends SearchIndexablesProvider {
    private static final String TAG = "OtaSearchIndexablesProvider";
    /**
     * One entry with rank 1, the op_category XML, the check-update activity class and the
     * system-update icon.
     */
    private static SearchIndexableResource[] SEARCH_ITEMS;

    static {
        SEARCH_ITEMS = new SearchIndexableResource[]{
                new SearchIndexableResource(1, R.xml.op_category, CheckUpdateActivity2.class.getName(), R.drawable.ic_system_update)
        };
    }
    @Override
    public Cursor queryXmlResources(String[] projection) {
        final MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS);
        final int length = SEARCH_ITEMS.length;
        for (int i = 0; i < length; i++) {
            // Values follow the column order of INDEXABLES_XML_RES_COLUMNS: rank, XML id, class
            // name (null here), icon, intent action, target package and target class, so a hit
            // opens CheckUpdateActivity2 with a MAIN intent.
            cursor.addRow(new Object[]{SEARCH_ITEMS[i].rank, SEARCH_ITEMS[i].xmlResId,
                    null, SEARCH_ITEMS[i].iconResId, "android.intent.action.MAIN",
                    "com.ixlalor.opbackup", SEARCH_ITEMS[i].className});
        }
        return cursor;
    }

    @Override
    public Cursor queryRawData(String[] projection) {
        // An empty cursor with the contract columns reports no raw entries; the one below reports
        // no non-indexable keys.
        return new MatrixCursor(SearchIndexablesContract.INDEXABLES_RAW_COLUMNS);
    }

    @Override
    public Cursor queryNonIndexableKeys(String[] projection) {
        return new MatrixCursor(SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; returning true reports the provider as loaded.
        return true;
    }
}
