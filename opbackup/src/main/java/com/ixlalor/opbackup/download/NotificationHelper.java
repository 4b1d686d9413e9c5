/*
 * Builds the app's status-bar notifications and posts them through NotificationManager under three
 * ids. Check, download and progress notices use R.string.system_update_checking, install notices
 * use R.string.str_abupdate_install_update, and notices with a caller-given PendingIntent use
 * R.string.system_update_notification. A post with an id already in use replaces that notice, so a
 * progress update overwrites a pending download-ready notice, and each cancel method clears one
 * id. Tapping the body opens the check-update activity, and action buttons send a broadcast whose
 * action string the caller passes. On API 26 and up every posted notice is tied to
 * DEFAULT_CHANNEL_ID, which createDefaultChannel has to register first, or the notice is not
 * shown.
 */
package com.ixlalor.opbackup.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.SystemUtils;

import java.lang.reflect.Method;
import java.util.Map;

public class NotificationHelper {

    /**
     * Channel id that every show method sets on API 26 and up, and that createDefaultChannel
     * creates.
     */
    public static final String DEFAULT_CHANNEL_ID = "OTA_DEFAULT_CHANNEL";

    /**
     * Only cancelNotification uses this id; the static show methods post under string resource ids
     * instead, so cancelling 1001 does not clear them.
     */
    public static final int NOTIFICATION_ID = 1001;
    // Intent flag that also delivers broadcasts to background receivers (0x01000000).
    public static final int FLAG_RECEIVER_INCLUDE_BACKGROUND = 16777216;

    /**
     * Resolved from the application context each time an instance is built; only
     * cancelNotification uses it, while the static methods look the manager up from their own
     * Context.
     */
    private NotificationManager notificationManager = (NotificationManager) OTApplication.getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
    private Notification.Builder builder;


    /**
     * Prepares the instance builder with the app icon and the app name as title, and turns off
     * auto-cancel so a tap does not dismiss the notice.
     */
    public NotificationHelper() {
        if (builder == null) {
            builder = new Notification.Builder(OTApplication.getContext());
            builder.setSmallIcon(R.drawable.ic_upgrade_success)
                    .setContentTitle(OTApplication.getContext().getString(R.string.app_name));
            builder.setAutoCancel(false);
        }
    }

    /**
     * Clears id 1001 only; to clear notices posted by the static methods, use
     * cancelCheckingNotification or cancelInstallNotification.
     */
    public void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Picks the activity action with CommonUtils.isOlderThanO, so older platforms get
     * android.intent.action.CheckUpdate and newer ones the other action. It marks the intent with
     * the extra fromNotification=true and wraps it with request code 0 and FLAG_ONE_SHOT, so the
     * returned PendingIntent can be sent once.
     */
    public static PendingIntent createCheckUpdatePendingIntent(Context context) {
        Intent intent = null;
        if (CommonUtils.isOlderThanO()) {
            intent = new Intent("android.intent.action.CheckUpdate");
        } else {
            intent = new Intent("oneplus.intent.action.CheckUpdate");
        }

        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK is set before wrapping because the activity is started from a
        // notification, outside any existing task.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        return pendingIntent;
    }

    public static void showDownloadProgress(Context context, String title, String content, int progress) {
        // The maximum is fixed at 100, so progress is a percentage: 45 shows the bar 45% full.
        showProgressNotification(context, title, content, 100, progress);
    }

    /**
     * Same notice as showStartDownloadNotification, with default alerts and no extras on the
     * button intent.
     */
    public static void showDownloadReadyNotification(Context context, String newVer) {
        showStartDownloadNotification(context, newVer, null);
    }

    /**
     * The button label depends on SystemUtils.isAbUpdateSupported. The button broadcasts the
     * START_DOWNLOAD action with each entry of extras copied in, and defaultVoice is true, so
     * before API 26 the notice uses the default sound, vibration and lights.
     */
    public static void showStartDownloadNotification(Context context, String newVer, Map<String, String> extras) {
        String actionTips = SystemUtils.isAbUpdateSupported() ?
                context.getString(R.string.str_abupdate_start_download)
                : context.getString(R.string.system_update_download);
        showNotificationWithActionAndExtras(context,
                context.getString(R.string.system_can_update_to_new_version),
                newVer,
                "com.ixlalor.opbackup.action.START_DOWNLOAD",
                actionTips,
                true, extras);
    }

    /**
     * Posts a resume notice whose button broadcasts RESUME_DOWNLOAD, with default alerts and no
     * extras.
     */
    public static void showResumeDownloadNotification(Context context, String newVer) {
        showNotificationWithAction(context,
                context.getString(R.string.system_can_update_to_new_version),
                newVer,
                "com.ixlalor.opbackup.action.RESUME_DOWNLOAD",
                context.getString(R.string.continue_to_download));
    }

    /**
     * Posts an install-prompt notice whose button broadcasts UPDATE_NOW, with default alerts.
     */
    public static void showUpgradeNowNotification(Context context, String newVer) {
        showNotificationWithAction(context,
                context.getString(R.string.notification_into_update_title),
                newVer,
                "com.ixlalor.opbackup.action.UPDATE_NOW",
                context.getString(R.string.btn_text_upgrade_now));
    }

    /**
     * Same as showUpgradeNowNotification but with defaultVoice false, so DEFAULT_ALL is not
     * applied; on API 26 and up the channel's settings decide sound in either case.
     */
    public static void showUpgradeNowSilently(Context context, String newVer) {
        showNotificationWithActionAndExtras(context,
                context.getString(R.string.notification_into_update_title),
                newVer,
                "com.ixlalor.opbackup.action.UPDATE_NOW",
                context.getString(R.string.btn_text_upgrade_now),
                false, null);
    }

    /**
     * Same as showStartDownloadNotification with defaultVoice false and no extras; it picks the
     * button label by the same AB-update check.
     */
    public static void showStartDownloadSilently(Context context, String newVer) {
        String actionTips = SystemUtils.isAbUpdateSupported() ?
                context.getString(R.string.str_abupdate_start_download)
                : context.getString(R.string.system_update_download);
        showNotificationWithActionAndExtras(context,
                context.getString(R.string.system_can_update_to_new_version),
                newVer,
                "com.ixlalor.opbackup.action.START_DOWNLOAD",
                actionTips,
                false, null);
    }


    /**
     * Shortcut that keeps default alerts and sends no extras.
     */
    private static void showNotificationWithAction(Context context, String title,
                                                   String newVer, String action,
                                                   String actionTitle) {
        showNotificationWithActionAndExtras(context, title, newVer, action, actionTitle, true, null);
    }

    /**
     * Shared by all action notices. The title and newVer become the text, a tap opens the
     * check-update activity, and a single button is added only when both action and actionTitle
     * are non-empty. The result goes under R.string.system_update_checking, so it replaces any
     * progress notice shown there.
     */
    private static void showNotificationWithActionAndExtras(Context context,
                                                         String title,
                                                         String newVer,
                                                         String action,
                                                         String actionTitle,
                                                         boolean defaultVoice,
                                                         Map<String, String> extras) {
        // setOngoing(true) keeps the notice from being swiped away, while setAutoCancel(true)
        // removes it once the body is tapped.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_upgrade_success)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(newVer)
                .setContentIntent(createCheckUpdatePendingIntent(context))
                .setAutoCancel(true)
                .setOngoing(true);
        // DEFAULT_ALL switches on the default sound, vibration and lights; it only takes effect
        // below API 26, where no channel governs alerts.
        if (defaultVoice) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(DEFAULT_CHANNEL_ID);
        }

        // With no action or no label the notice is posted without a button. For example, passing
        // an empty actionTitle gives a plain notice that can only be tapped.
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(actionTitle)) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
                    notify(R.string.system_update_checking, builder.build());
            return;
        }

        Intent intent = new Intent(action);
        intent.putExtra("fromNotification", true);
        // Each entry is added as a String extra, so a map {"k":"v"} arrives as getStringExtra("k")
        // returning "v". A null or empty map adds nothing, and every key and value is logged.
        if (extras!= null && extras.size()> 0) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                Log.d("NotificationHelper", "showNotifyAction extra key:" + entry.getKey() + " value:" + entry.getValue());
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        // On API 26 and up the background-receiver flag lets the implicit broadcast reach
        // receivers that are not running. FLAG_RECEIVER_FOREGROUND gives the broadcast foreground
        // priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(FLAG_RECEIVER_INCLUDE_BACKGROUND |
                    Intent.FLAG_RECEIVER_FOREGROUND);
        }
        // Request code 0 with FLAG_ONE_SHOT: the button fires once. If a matching intent is still
        // pending, FLAG_UPDATE_CURRENT gives it the new extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The button reuses the small icon and carries the broadcast PendingIntent built above.
        builder.addAction(R.drawable.ic_upgrade_success, actionTitle, pendingIntent);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
                notify(R.string.system_update_checking, builder.build());
    }

    /**
     * Posts a determinate progress bar under R.string.system_update_checking, so repeated calls
     * update one notice in place and replace any action notice under that id.
     */
    public static void showProgressNotification(Context context, String title,
                                                String content, int max, int progress) {
        Intent intent = null;
        if (CommonUtils.isOlderThanO()) {
            intent = new Intent("android.intent.action.CheckUpdate");
        } else {
            intent = new Intent("oneplus.intent.action.CheckUpdate");
        }
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // setProgress(max, progress, false) draws a filled bar; for example max 200 and progress
        // 50 shows it a quarter full, and PRIORITY_HIGH applies below API 26.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_upgrade_success)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setProgress(max, progress, false)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(DEFAULT_CHANNEL_ID);
        }

        Notification notification = builder.build();
        // Assigning, not OR-ing, drops the ongoing and auto-cancel flags the builder set and keeps
        // only NO_CLEAR and ONLY_ALERT_ONCE. The user then cannot clear the notice, and repeated
        // progress updates do not alert again.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
                notify(R.string.system_update_checking, notification);
    }

    /**
     * Posts a plain update notice with the app's upgrade icon and no button.
     */
    public static void showUpdateAvailableNotification(Context context, String title,
                                                        String content) {

        showNotificationWithIcon(context, title, content, R.drawable.ic_upgrade_success);
    }

    /**
     * Posts a button-less notice with the caller's small icon under
     * R.string.system_update_checking, so it replaces the current check or progress notice; a tap
     * opens the check-update activity.
     */
    public static void showNotificationWithIcon(Context context, String title,
    String content, int iconId) {
        Intent intent = null;
        if(CommonUtils.isOlderThanO()){
            intent = new Intent("android.intent.action.CheckUpdate");
        } else {
            intent = new Intent("oneplus.intent.action.CheckUpdate");
        }
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(iconId)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(content)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setOngoing(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setChannelId(DEFAULT_CHANNEL_ID);
            }

                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
                        notify(R.string.system_update_checking, builder.build());
            }

    /**
     * Clears whatever notice is posted under R.string.system_update_checking: an action notice, a
     * progress notice or an icon notice.
     */
    public static void cancelCheckingNotification() {
        cancelNotificationById(R.string.system_update_checking);
    }

    /**
     * Uses the application context, so it can be called from code that holds no Context.
     */
    public static void cancelNotificationById(int id) {
        ((NotificationManager) OTApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).
                cancel(id);
    }

    /**
     * The title and button label come from resource ids. The notice is posted under
     * R.string.str_abupdate_install_update, apart from the check notices, so an install notice and
     * a download notice can show at the same time.
     */
    public static void showInstallActionNotification(Context context,
                                                   int titleResId,
                                                   String action,
                                                   int actionTitleResId) {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_upgrade_success)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(titleResId))
                .setContentIntent(createCheckUpdatePendingIntent(context))
                .setAutoCancel(true)
                .setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(DEFAULT_CHANNEL_ID);
        }
        // With an empty action the install notice is posted without a button.
        if (TextUtils.isEmpty(action)) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
                    notify(R.string.str_abupdate_install_update, builder.build());
            return;
        }

        Intent intent = new Intent(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(FLAG_RECEIVER_INCLUDE_BACKGROUND |
                    Intent.FLAG_RECEIVER_FOREGROUND);
        }
        // Unlike the download buttons this PendingIntent has no FLAG_ONE_SHOT, so the install
        // button can fire more than once. Its intent also carries no fromNotification extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.ic_upgrade_success, context.getString(actionTitleResId), pendingIntent);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
                notify(R.string.str_abupdate_install_update, builder.build());
    }

    /**
     * Mirrors showProgressNotification but posts under R.string.str_abupdate_install_update, so
     * install progress replaces the install action notice rather than the download notice.
     */
    public static void showInstallProgressNotification(Context context, String title,
                                                String content, int max, int progress) {
        Intent intent = null;
        if(CommonUtils.isOlderThanO()){
            intent = new Intent("android.intent.action.CheckUpdate");
        } else {
            intent = new Intent("oneplus.intent.action.CheckUpdate");
        }
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_upgrade_success)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setProgress(max, progress, false)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(DEFAULT_CHANNEL_ID);
        }

        Notification notification = builder.build();
        // As in showProgressNotification, this assignment leaves only NO_CLEAR and ONLY_ALERT_ONCE
        // set.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
                notify(R.string.str_abupdate_install_update, notification);
    }

    /**
     * Clears the install action notice or the install progress notice, whichever is posted.
     */
    public static void cancelInstallNotification() {
        cancelNotificationById(R.string.str_abupdate_install_update);
    }

    /**
     * Posts the install prompt with an INSTALL_NOW broadcast button.
     */
    public static void showInstallNowNotification(Context context) {
        showInstallActionNotification(context, R.string.notification_into_update_title,
                "com.ixlalor.opbackup.action.INSTALL_NOW", R.string.str_abupdate_install_update);
    }

    /**
     * Uses the API 26 channel classes without a version check of its own, so it must only be
     * called on API 26 and up.
     */
    public static void createNotificationChannel(Context context, String id, String name, int importance, String description) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel with this id is left as it is, so later calls with other names or
        // importance have no effect.
        if (notificationManager.getNotificationChannel(id) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.enableLights(true);
        channel.enableVibration(false);
        // A null sound makes the channel silent, and on API 26 and up this overrides the
        // DEFAULT_ALL set by the action notices; vibration is off and lights are on.
        channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Bubbles are turned off on API 29 and up, where setAllowBubbles exists.
            channel.setAllowBubbles(false);
        }
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Registers DEFAULT_CHANNEL_ID at default importance, using the app name as both channel name
     * and description.
     */
    public static void createDefaultChannel(Context context) {
        createNotificationChannel(context, DEFAULT_CHANNEL_ID, context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT, context.getString(R.string.app_name));
    }

    /**
     * Posts a high-priority notice that opens the caller's PendingIntent. It goes under
     * R.string.system_update_notification and is not ongoing, so the user can swipe it away.
     */
    public static void showNotificationWithIntent(Context context, PendingIntent pendingIntent,
                                                  String titleName,
                                                  String content,
                                                  int icon) {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle(titleName)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(DEFAULT_CHANNEL_ID);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
                notify(R.string.system_update_notification, builder.build());
    }

    /**
     * Looks up the "statusbar" service and calls its collapse method by reflection. Any Exception,
     * such as a missing method or a denied call, is printed and swallowed, so a failure only
     * leaves the panel open.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarManager = context.getSystemService("statusbar");
            Method collapse;

            // API 16 and below name the method collapse; later versions name it collapsePanels.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                collapse = statusBarManager.getClass().getMethod("collapse");
            } else {
                collapse = statusBarManager.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
