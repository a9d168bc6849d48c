package com.galmera.gameplus.callback;

/**
 * A result code with two values, such as a country's name and its calling code.
 */
public interface GetDataCallback {
    void callback(int code, String first, String second);
}
