package com.ixlalor.opbackup.abupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.UpdateEngine.ErrorCodeConstants;
import android.os.UpdateEngine.UpdateStatusConstants;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ABUpdateManagerTest {

    @Test
    public void engineStatusesBecomeInstallStatesProgressAndListenerCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeUpdateEngineService engine = FakeUpdateEngineService.install();
        ABUpdateManager manager = new ABUpdateManager(app);
        List<String> heard = new ArrayList<>();
        manager.addUpdateStateListener(new ABUpdateManager.UpdateStateListener() {
            @Override
            public void onProgressUpdated(int progress) {
                heard.add("progress " + progress);
            }

            @Override
            public void onUpdateSuccess() {
                heard.add("success");
            }

            @Override
            public void onEndWithError(int errorCode) {
                heard.add("error " + errorCode);
            }

            @Override
            public void onUndefinedState(int status, int progress) {
                heard.add("undefined " + status);
            }
        });

        engine.callback.onStatusUpdate(UpdateStatusConstants.DOWNLOADING, 0.456f);
        assertTrue(manager.isUpdating());
        assertEquals(45, manager.getProgress());
        engine.callback.onStatusUpdate(UpdateStatusConstants.VERIFYING, 0.5f);
        engine.callback.onStatusUpdate(10, 0f);
        assertTrue(manager.isUpdating());
        assertFalse(manager.isUpdateFailed());
        engine.callback.onStatusUpdate(UpdateStatusConstants.FINALIZING, 0.2f);
        assertEquals(99, manager.getProgress());
        engine.callback.onStatusUpdate(UpdateStatusConstants.UPDATED_NEED_REBOOT, 1f);
        assertTrue(manager.isWaitingReboot());
        assertEquals(100, manager.getProgress());
        assertEquals(Arrays.asList("progress 45", "progress 99", "progress 99", "success"), heard);
        // a non-local install marks the next boot as the upgrade boot and tells other apps
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_boot_from_upgrade", false));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.ixlalor.intent.action.OTA_INSTALL_COMPLETE".equals(i.getAction())));

        heard.clear();
        engine.callback.onStatusUpdate(UpdateStatusConstants.REPORTING_ERROR_EVENT, 0f);
        assertTrue(manager.isUpdateFailed());
        engine.callback.onPayloadApplicationComplete(ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR);
        assertTrue(manager.isUpdateFailed());
        assertEquals(ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR, manager.getErrorCode());
        assertEquals(Arrays.asList("undefined " + UpdateStatusConstants.REPORTING_ERROR_EVENT,
                "error " + ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR), heard);
        engine.callback.onStatusUpdate(UpdateStatusConstants.IDLE, 0f);
        assertTrue(manager.isIdle());
        assertEquals(0, manager.getProgress());
    }
}
