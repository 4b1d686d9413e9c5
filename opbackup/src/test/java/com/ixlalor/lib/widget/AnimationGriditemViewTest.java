/*
 * Checks that AnimationGriditemView's NONE radius mode turns outline clipping off on both the item
 * and its image child.
 */
package com.ixlalor.lib.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixlalor.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimationGriditemViewTest {

    @Test
    public void radiusModeNoneTakesTheRoundedCornersAway() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnimationGriditemView item = new AnimationGriditemView(activity);

        // Setting RADIUS first means NONE has to undo clipping, not just leave the default in
        // place.
        item.setRadiusMode(AnimationGriditemView.RadiusMode.RADIUS);
        assertTrue(item.getClipToOutline());
        item.setRadiusMode(AnimationGriditemView.RadiusMode.NONE);

        assertFalse(item.getClipToOutline());
        // The grid_item_img child must lose clipping as well, not only the item.
        assertFalse(item.findViewById(R.id.grid_item_img).getClipToOutline());
    }
}
