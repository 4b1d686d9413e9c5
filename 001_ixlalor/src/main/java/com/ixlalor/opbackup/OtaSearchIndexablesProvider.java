package com.ixlalor.opbackup;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.ixlalor.opbackup.search.SearchContract;
import com.ixlalor.opbackup.search.SearchIndexablesProvider;
import com.ixlalor.opbackup.search.SearchItem;

/**
 * Exposes one indexable XML resource that opens CheckUpdateActivity2; raw entries and
 * non-indexable keys are always empty.
 */
public class OtaSearchIndexablesProvider extends SearchIndexablesProvider {
    private static final String TAG = "OtaSearchIndexablesProvider";
    private static SearchItem[] SEARCH_ITEMS;

    static {
        SEARCH_ITEMS = new SearchItem[]{
                new SearchItem(1, R.xml.op_category, CheckUpdateActivity2.class.getName(), R.drawable.ic_system_update)
        };
    }
    @Override
    public Cursor queryXmlResources(String[] projection) {
        final MatrixCursor cursor = new MatrixCursor(SearchContract.INDEXABLES_XML_RES_COLUMNS);
        final int length = SEARCH_ITEMS.length;
        for (int i = 0; i < length; i++) {
            // Values are positional and must follow the column order of
            // INDEXABLES_XML_RES_COLUMNS; the third column is left null.
            cursor.addRow(new Object[]{Integer.valueOf(SEARCH_ITEMS[i].rank), Integer.valueOf(SEARCH_ITEMS[i].xmlResId),
                    null, Integer.valueOf(SEARCH_ITEMS[i].iconResId), "android.intent.action.MAIN",
                    "com.ixlalor.opbackup", SEARCH_ITEMS[i].className});
        }
        return cursor;
    }

    @Override
    public Cursor queryRawData(String[] projection) {
        // Empty cursors still carry the expected columns.
        return new MatrixCursor(SearchContract.INDEXABLES_RAW_COLUMNS);
    }

    @Override
    public Cursor queryNonIndexableKeys(String[] projection) {
        return new MatrixCursor(SearchContract.NON_INDEXABLES_KEYS_COLUMNS);
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
