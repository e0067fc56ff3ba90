// Stand-in for Google Analytics' HitBuilders (play-services-analytics is not served here): builds the
// parameter map of one hit, with only the members the app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> myMap = new HashMap<>();

        /**
         * The map uses plain keys such as "category" and sets no hit type, unlike the library,
         * which uses keys such as "&ec" and "&t".
         */
        public EventBuilder setCategory(String category) {
            myMap.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            myMap.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            myMap.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(myMap);
        }
    }
}
