package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The address book as DialerService keeps it: number digits -> display name. Safe to read while
 * the contact loader or the contacts observer writes it.
 */
public class ContactMap<K, V> {
    private final Map<K, V> map = Collections.synchronizedMap(new HashMap<K, V>());

    public void put(K key, V value) {
        // a contact without a name keeps its number as a key (null value)
        if (key != null) map.put(key, value);
    }

    public V get(K key) {
        // null means either no entry or a contact stored without a name.
        return key == null ? null : map.get(key);
    }

    public void remove(K key) {
        if (key != null) map.remove(key);
    }

    public boolean containsKey(K key) {
        return key != null && map.containsKey(key);
    }

    /** A snapshot of the keys. */
    public Collection<K> keys() {
        // Copying the key set must hold the map's lock, because iterating a synchronized map's
        // view is not itself synchronized.
        synchronized (map) {
            return new ArrayList<K>(map.keySet());
        }
    }

    public int size() {
        return map.size();
    }
}
