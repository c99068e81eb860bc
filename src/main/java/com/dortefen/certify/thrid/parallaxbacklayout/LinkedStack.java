package com.dortefen.certify.thrid.parallaxbacklayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys in the order they were put, each with its value.
 */
public class LinkedStack<K, V> {

    private final List<K> keys = new ArrayList<>();
    private final Map<K, V> values = new HashMap<>();

    public void put(K key, V value) {
        if (!values.containsKey(key)) {
            keys.add(key);
        }
        values.put(key, value);
    }

    public V remove(K key) {
        keys.remove(key);
        return values.remove(key);
    }

    public int size() {
        return keys.size();
    }

    public K keyAt(int index) {
        return keys.get(index);
    }

    /** The key put just before this one, or null. */
    public K before(K key) {
        int index = keys.indexOf(key);
        return index > 0 ? keys.get(index - 1) : null;
    }
}
