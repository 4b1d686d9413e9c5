/*
 * Shows a static local-package log layout; the fragment holds no state or logic beyond inflating
 * it.
 */
package com.ixlalor.opbackup.abupdate;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.opbackup.R;

public class LocalPackageLogFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.ab_update_local_package_log_info, container, false);
    }
}
