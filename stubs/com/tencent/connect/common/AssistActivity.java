/*
 * Stand-in for an activity of the QQ open SDK (not served) that the app declares in its manifest.
 */
package com.tencent.connect.common;

import android.app.Activity;

public class AssistActivity extends Activity {
}
