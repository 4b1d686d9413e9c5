/*
 * Builds the library AlertDialog with a title, dark mode, a message and two buttons on a
 * Robolectric activity. It checks the shown texts, the negative button's visibility and reflective
 * access to the message view. Clicking positive must report BUTTON_POSITIVE to the listener and
 * dismiss the dialog.
 */
package com.ixlalor.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The library's alert dialog as its callers build it. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {

    @Test
    public void showsTitleMessageAndButtonsAndAButtonCallsItsListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> pressed = new ArrayList<>();
        // One listener serves both buttons and records which button was pressed.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pressed.add(which);
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Update")
                .setDarkMode(true)
                .setMessage("Not enough space")
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
        dialog.show();

        assertEquals("Update", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Not enough space", message.getText().toString());
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(android.R.string.ok), positive.getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // DownloadNotificationReceiver recolours the message through these private fields
        Field alert = AlertDialog.class.getDeclaredField("mAlert");
        alert.setAccessible(true);
        Object controller = alert.get(dialog);
        Field messageView = controller.getClass().getDeclaredField("mMessageView");
        messageView.setAccessible(true);
        // It must be the same TextView object, so a colour set through the field changes the
        // visible message.
        assertSame(message, messageView.get(controller));

        positive.performClick();
        // Exactly one callback, carrying the positive button's id.
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), pressed);
        // A button click also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }
}
