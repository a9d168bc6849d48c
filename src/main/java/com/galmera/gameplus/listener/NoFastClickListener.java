package com.galmera.gameplus.listener;

import android.view.View;

import com.galmera.gameplus.utils.FastClickChecker;

/**
 * A click listener that drops a click coming right after the previous one.
 */
public abstract class NoFastClickListener implements View.OnClickListener {
    private final FastClickChecker checker = new FastClickChecker();

    @Override
    public void onClick(View v) {
        if (!checker.isFastClick()) {
            onNoFastClick(v);
        }
    }

    public abstract void onNoFastClick(View v);
}
