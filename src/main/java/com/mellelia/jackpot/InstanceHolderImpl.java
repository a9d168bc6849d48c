/*
 * Keeps objects by string key in an unsynchronized HashMap; get answers null for an absent key,
 * and set replaces any earlier value under the same key.
 */
package com.mellelia.jackpot;

import java.util.HashMap;
import java.util.Map;

public class InstanceHolderImpl implements InstanceHolder {
    private final Map<String, Object> instances = new HashMap<String, Object>();

    @Override
    public void set(String key, Object value) {
        instances.put(key, value);
    }

    @Override
    public Object get(String key) {
        return instances.get(key);
    }

    @Override
    public void remove(String key) {
        instances.remove(key);
    }
}
