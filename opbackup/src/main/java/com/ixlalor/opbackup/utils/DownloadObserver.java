/*
 * Watches a download-files content URI and counts its rows marked installable. Changes are only
 * delivered between register() and unregister(); each one calls onChange on the handler given to
 * the constructor, which posts MSG_CHANGED back to that same handler. queryInstallableCount
 * queries the same URI, keeping rows where canInstall is "1", and returns the row count.
 * hasInstallableFiles reduces that count to a yes/no answer.
 */
package com.ixlalor.opbackup.utils;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

public class DownloadObserver extends ContentObserver {

    public static final int MSG_CHANGED = 0x000065;

    private final String uri = "content://com.ixlalor.ap.upgrader.provider/all_download_files";

    private ContentResolver resolver;
    private Handler handler;

    public DownloadObserver(ContentResolver resolver, Handler handler) {
        super(handler);

        this.handler = handler;
        this.resolver = resolver;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // With a null handler, change notifications are dropped without any message.
        if (handler != null) {
            handler.obtainMessage(MSG_CHANGED).sendToTarget();
        }
    }

    /**
     * Returns 0 both when nothing matches and when the query throws or yields a null cursor, so
     * callers cannot tell an error from an empty result.
     */
    public int queryInstallableCount() {
        Cursor cursor = null;
        int downloads = 0;
        try {
            String selection = "canInstall =?";
            String[] selectionArgs = {"1"};
            cursor = resolver.query(Uri.parse(uri), null, selection, selectionArgs, null);
            if (cursor != null) {
                downloads = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return downloads;
    }

    public boolean hasInstallableFiles() {
        return queryInstallableCount() > 0;
    }

    public void register() {
        // Passing true also reports changes to URIs below this one, not only the exact path.
        resolver.registerContentObserver(Uri.parse(uri), true, this);
    }

    public void unregister() {
        resolver.unregisterContentObserver(this);
    }
}
