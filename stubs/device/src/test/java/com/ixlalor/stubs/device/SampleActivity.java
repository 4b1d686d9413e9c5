package com.ixlalor.stubs.device;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Device launcher test: a counter whose button posts a notification with a reset action. */
public class SampleActivity extends Activity {
    private int count;
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        text = new TextView(this);
        text.setId(android.R.id.text1);
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Add");
        button.setOnClickListener(v -> {
            show(count + 1);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_LOW));
            PendingIntent reset = PendingIntent.getActivity(this, 0,
                    new Intent(this, SampleActivity.class).putExtra("reset", true), PendingIntent.FLAG_IMMUTABLE);
            nm.notify(1, new Notification.Builder(this, "c").setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle("counted").setContentText("count " + count)
                    .addAction(new Notification.Action.Builder(null, "Reset", reset).build()).build());
        });
        layout.addView(text);
        layout.addView(button);
        setContentView(layout);
        show(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("reset", false)) {
            show(0);
        }
    }

    private void show(int n) {
        count = n;
        text.setText("count " + n);
    }
}
