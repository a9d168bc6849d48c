/*
 * The activity WeChat answers a share to. It hands itself to GShareInterface when it is created
 * and on each new intent, and the WeChat callback reads the answer from getIntent().
 */
package com.ralbelio.gshare.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralbelio.gshare.GShareInterface;

/**
 * The activity WeChat answers a share to.
 */
public class GShareWXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GShareInterface.onCreateWXEntryActivity(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent() still returns the first intent until setIntent, so without this line a
		// second reply would be read as the old one.
		setIntent(intent);
		GShareInterface.onNewIntentWXEntryActivity(this);
	}
}
