/*
 * Checks that ActivityTransitions.finishWithTransition finishes an activity that was started
 * without any position extras.
 */
package com.ixlalor.lib.transition;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTransitionsTest {

    @Test
    public void finishWithTransitionClosesAnActivityStartedWithoutPositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ActivityTransitions.finishWithTransition(activity);

        // isFinishing shows finish was called even without transition data.
        assertTrue(activity.isFinishing());
    }
}
