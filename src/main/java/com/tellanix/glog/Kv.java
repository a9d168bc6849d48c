package com.tellanix.glog;

/**
 * One key/value of a record. The value is a String, an int or a long.
 */
public class Kv {
    public final String key;
    public final Object value;

    public Kv(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
