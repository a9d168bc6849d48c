package com.mellelia.lovelive.allstars;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mellelia.lovelive.allstars.global.GlobalUnsafeMainActivity;

import standin.StandInBackend;

/**
 * The start, with Robolectric as the host and the stand-in backend running: launches the
 * launcher activity, moves it to resumed and prints what the screen holds. Run by the README's
 * start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInBackend backend = StandInBackend.start(RuntimeEnvironment.getApplication());
        try {
            Activity activity = Robolectric.buildActivity(GlobalUnsafeMainActivity.class).setup().get();
            System.out.println(activity.getTitle() + " (" + activity.getLocalClassName() + ") is showing:");
            print(activity.getWindow().getDecorView(), "  ");
        } finally {
            backend.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
