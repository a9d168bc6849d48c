/*
 * Turns key/value lists, or anything that supplies one, into a JSON object string.
 */
package com.tellanix.glog.util;

import com.tellanix.glog.Kv;
import com.tellanix.glog.Kvable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class ToString {
    /**
     * The key/values as one JSON object, in list order.
     */
    public static String of(List<Kv> list) {
        JSONObject json = new JSONObject();
        for (Kv kv : list) {
            try {
                // wrap makes each value JSON-ready; a later Kv with an existing key replaces it,
                // and a failing put is printed and skipped so the rest still go in.
                json.put(kv.key, JSONObject.wrap(kv.value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    public static String of(Kvable kvable) {
        return of(kvable.toKvList());
    }
}
