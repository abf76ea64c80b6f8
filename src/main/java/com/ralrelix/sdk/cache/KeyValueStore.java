/*
 * String-keyed store contract, where valueClass tells implementations which type to rebuild on
 * reads.
 */
package com.ralrelix.sdk.cache;

import java.util.List;

public interface KeyValueStore<T> {

    T get(String key, Class<T> valueClass);

    List<T> getAll(Class<T> valueClass);

    void clear();

    void remove(String key);

    void put(String key, T value);

    int size();
}
