/*
 * Builds each of three Unity-hosting activities through Robolectric's full create-to-resume
 * lifecycle and checks that each ends resumed and registered as UnityPlayer.currentActivity.
 */
package com.mellelia.lovelive.allstars;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mellelia.lovelive.allstars.global.GlobalMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityActivitiesTest {
    @Test
    public void eachUnityActivityStartsAndResumes() throws Exception {
        for (Class<? extends Activity> type : java.util.List.of(MainActivity.class, UnsafeMainActivity.class, GlobalMainActivity.class)) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // getActivityInfo throws NameNotFoundException for a component the manifest lacks, so
            // this call fails the test if any of the three is undeclared.
            activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            assertTrue(activity.isResumed());
            assertSame(activity, UnityPlayer.currentActivity);
        }
    }
}
