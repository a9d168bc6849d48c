/*
 * Stand-in for an activity of the QQ open SDK (not served) that the app declares in its manifest.
 */
package com.tencent.tauth;

import android.app.Activity;

public class AuthActivity extends Activity {
}
