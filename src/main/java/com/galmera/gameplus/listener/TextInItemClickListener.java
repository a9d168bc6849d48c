package com.galmera.gameplus.listener;

/**
 * A list row clicked, by its text.
 */
public interface TextInItemClickListener {
    void onTextClick(String text);
}
