package rs.lib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query parameters, name to value, in the order they were put.
 */
public class RequestParams {
    private final Map<String, String> myMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        myMap.put(key, value);
    }

    public String get(Object key) {
        return myMap.get(key);
    }

    public Iterable<String> keys() {
        return myMap.keySet();
    }
}
