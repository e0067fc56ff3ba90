package rs.lib.locale;

import rs.lib.o.LocaleManager;

public class Localization {
    /**
     * The text for the English key: its translation, or the key itself.
     */
    public static String get(String key) {
        String s = LocaleManager.translate(key);
        return s != null ? s : key;
    }
}
