/*
 * Wraps an insertion-ordered map: keys() yields names in the order they were added, and get()
 * returns null for an unknown name.
 */
package rs.lib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's extra query parameters, name to value. This app adds none.
 */
public class RequestParams {
    private final Map<String, String> myMap = new LinkedHashMap<>();

    public String get(Object key) {
        return myMap.get(key);
    }

    public Iterable<String> keys() {
        return myMap.keySet();
    }
}
