package com.tellanix.glog;

import java.util.List;

/**
 * Something that goes into a record as its key/values.
 */
public interface Kvable {
    List<Kv> toKvList();
}
