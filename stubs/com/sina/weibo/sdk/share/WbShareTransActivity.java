/*
 * Stand-in for an activity of the Weibo SDK (not served) that the app declares in its manifest.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;

public class WbShareTransActivity extends Activity {
}
