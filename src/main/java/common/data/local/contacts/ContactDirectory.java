package common.data.local.contacts;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's contacts by number: display name and photo URI. Filled by CommonDataLoaderService;
 * numbers are stored both as written in the address book and as digits only, so a log row's number
 * finds its name either way.
 */
public final class ContactDirectory {
    /**
     * Synchronized maps; anyone iterating must hold the map's lock, as retainOnly does.
     */
    public static final Map<String, String> nameByNumber = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> photoByNumber = Collections.synchronizedMap(new HashMap<String, String>());

    private ContactDirectory() {
    }

    /** Records one phone number of a contact under each key it may be looked up by; returns those keys. */
    public static java.util.List<String> put(String number, String name, String photoUri) {
        java.util.List<String> keys = new java.util.ArrayList<String>();
        if (number == null || name == null) {
            return keys;
        }
        // Example: "+1 (555) 010-2000" is stored under itself, "+15550102000" and "15550102000".
        String digits = number.replaceAll("[^0-9+]", "");
        for (String key : new String[] {number, digits, digits.replace("+", "")}) {
            // A number of only punctuation gives empty keys, which are skipped; a number already
            // in digits-only form is put and listed more than once.
            if (key.length() == 0) {
                continue;
            }
            keys.add(key);
            // When two contacts share a number, the last one put wins.
            nameByNumber.put(key, name);
            if (photoUri != null) {
                photoByNumber.put(key, photoUri);
            } else {
                // A contact without a photo also removes a photo another contact left under the
                // same key.
                photoByNumber.remove(key);
            }
        }
        return keys;
    }

    /** Drops every number not in keys (contacts deleted since the last load). */
    public static void retainOnly(java.util.Set<String> keys) {
        // retainAll iterates the key set, so the lock is held. Names and photos are trimmed one
        // after the other, so a reader in between may see a photo whose name is already gone.
        synchronized (nameByNumber) {
            nameByNumber.keySet().retainAll(keys);
        }
        synchronized (photoByNumber) {
            photoByNumber.keySet().retainAll(keys);
        }
    }
}
