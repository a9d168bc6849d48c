/*
 * Stand-in for a notch-screen library (not served): a screen is a notch screen when its display
 * has a cutout.
 */
package notchtools.geek.com.notchtools;

import android.view.Window;

public class NotchTools {
    private static final NotchTools sm_tools = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return sm_tools;
    }

    public boolean isNotchScreen(Window window) {
        return window.getWindowManager().getDefaultDisplay().getCutout() != null;
    }
}
