/*
 * Builds an OPListitem with secondary text and a stamp but no primary text, lays it out at 1080 ×
 * 216 px, and checks that the stamp is vertically centred.
 */
package com.ixlalor.lib.widget.listitem;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListItemBuilderTest {

    @Test
    public void rowWithSecondaryTextAndStampButNoPrimaryTextLaysOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OPListitem row = new ListItemBuilder(activity)
                .setHasSecondaryText(true).setHasStamp(true).build();
        row.getSecondaryText().setText("Today");
        row.getStamp().setText("12:00");

        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(216, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 1080, 216);

        // Row centre is 216 / 2 = 108. A stamp with top 90 and bottom 126 gives (90 + 126) / 2 =
        // 108, and 1 px off either way passes.
        assertEquals(108, (row.getStamp().getTop() + row.getStamp().getBottom()) / 2, 1);
    }
}
