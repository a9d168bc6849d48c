package com.galmera.gameplus.callback;

/**
 * A quick-login row's arrow, by position.
 */
public interface DeleteQuickLoginCallback {
    void onClick(int position);
}
