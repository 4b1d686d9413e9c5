/*
 * onCreate builds the list, with a text view that stands in while the list is empty, and starts
 * one scan. The scanner's three callbacks arrive off the main thread and are posted back with
 * runOnUiThread before they touch the adapter or the empty text. A tap first checks compatibility
 * and then branches on A/B support. The A/B path hands the package to the shared ABUpdateManager
 * and returns to CheckUpdateActivity2; the other path copies the file on a background thread,
 * stores the boot flag and requests the recovery install.
 */
package com.ixlalor.opbackup;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.base.BaseActivity;
import com.ixlalor.opbackup.update.LocalScanner;
import com.ixlalor.opbackup.update.LocalScanner.PackageInfo;
import com.ixlalor.opbackup.update.LocalUpgradeAdapter;
import com.ixlalor.opbackup.utils.FileManager;
import com.ixlalor.opbackup.utils.SystemUtils;
import com.ixlalor.opbackup.utils.ThreadUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Lists the update packages LocalScanner finds at the top of each storage volume and installs the
 * one tapped. On A/B devices it becomes a local update through ABUpdateManager and the main screen
 * shows its progress; otherwise the package is copied to the local-upgrade path, which the boot
 * receiver deletes after the upgrade boot, and handed to recovery.
 */
public class LocalUpdateActivity extends BaseActivity implements LocalScanner.ScanListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "LocalUpdateActivity";
    /**
     * The path is appended to the external storage root, so the copy lands in a dot-named folder
     * there; each copy replaces the previous one.
     */
    private static final String LOCAL_UPGRADE_PATH = File.separator + ".OTA_Backup"
            + File.separator + "__Oneplus_Update.zip";

    private LocalScanner scanner;
    private LocalUpgradeAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_update_activity);
        setupActionBar();

        ListView listView = findViewById(R.id.local_package_list);
        emptyView = findViewById(R.id.no_local_package);
        // The empty view doubles as a status line: it reads scanning during a scan and no package
        // afterwards, and ListView shows it only while the adapter has no rows.
        listView.setEmptyView(emptyView);
        adapter = new LocalUpgradeAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        scanner = new LocalScanner(this, this);
        // Scanning starts once per creation; nothing here scans again on resume.
        scanner.startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan thread may still run; it no longer reports to this screen.
        scanner.setListener(null);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.str_update_from_local);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Returning false leaves every other menu item unhandled by this screen.
        return false;
    }

    // The scanner calls these on its own thread.
    @Override
    public void onScanStarted() {
        runOnUiThread(() -> {
            // notifyDataSetChanged is called right after clearing, so old rows disappear as soon
            // as a new scan starts.
            adapter.clearItems();
            adapter.notifyDataSetChanged();
            emptyView.setText(R.string.str_local_upgrade_scanning);
        });
    }

    @Override
    public void onResultsUpdated(final List<PackageInfo> results) {
        runOnUiThread(() -> {
            // Rows are cleared before adding, so each call leaves exactly the rows of the list it
            // was given, without duplicates.
            adapter.clearItems();
            for (PackageInfo info : results) {
                adapter.addItem(info);
            }
        });
    }

    @Override
    public void onScanFinished() {
        // This text only shows if the list ended up empty, since ListView hides the empty view
        // otherwise.
        runOnUiThread(() -> emptyView.setText(R.string.str_local_upgrade_no_package));
    }

    /**
     * A package that does not fit the device is refused unless the OTA test mode is on, the mode
     * in which the scanner also lists wipe packages and packages without an id line.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PackageInfo info = adapter.getPackage(position);
        // A position the adapter cannot map to a package is ignored.
        if (info == null) {
            return;
        }
        if (!info.compatible && !SystemUtils.isOtaTestMode()) {
            showToastResource(R.string.str_local_upgrade_incompatible);
            return;
        }
        Log.d(TAG, "install local package " + info.path);
        if (SystemUtils.isAbUpdateSupported()) {
            installAbUpdate(info);
        } else {
            installThroughRecovery(new File(info.path));
        }
    }

    private void installAbUpdate(PackageInfo info) {
        ABUpdateManager manager = ABUpdateManager.getInstance(this);
        // The local flag and the OTA id are set before installUpdate is asked to start; a false
        // return is shown as not enough space and leaves the user on this list.
        manager.setIsLocalUpdate(true);
        manager.setOtaId(info.otaIdLine);
        if (!manager.installUpdate(new File(info.path))) {
            SystemUtils.showInsufficientSpaceDialog(this);
            return;
        }
        Intent intent = new Intent(this, CheckUpdateActivity2.class);
        // CLEAR_TOP brings back an existing main screen instead of stacking a new one, and finish
        // removes this list, so the main screen is what remains to show the install.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void installThroughRecovery(final File source) {
        final File target = new File(FileManager.getExternalStoragePath() + LOCAL_UPGRADE_PATH);
        // Copying a whole package can take long, so it runs off the main thread; only the failure
        // toast is posted back to it.
        ThreadUtils.runOnBackgroundThread(() -> {
            try {
                // The mkdirs result is not checked; a folder that cannot be made surfaces as the
                // copy's exception and ends in the failure toast.
                target.getParentFile().mkdirs();
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                Log.e(TAG, "copy local package failed: " + e.getMessage());
                runOnUiThread(() -> showToastResource(R.string.str_local_upgrade_copy_failed));
                return;
            }
            // commit writes the flag synchronously, so it is stored before the install is
            // requested; nothing is written when the copy failed.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("pref_boot_from_local_upgrade", true).commit();
            SystemUtils.installPackage(getApplicationContext(), target, false, false);
        });
    }
}
