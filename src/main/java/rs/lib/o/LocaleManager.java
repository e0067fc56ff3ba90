/*
 * Entry point for translation: translate() always returns null, so callers fall back to the
 * English key. onLocaleChange is a shared dispatcher that this file never fires.
 */
package rs.lib.o;

import rs.lib.j.EventDispatcher;

/**
 * The English text is the key of every translation.
 */
public class LocaleManager {
    /**
     * Dispatched when the locale changes.
     */
    public static EventDispatcher onLocaleChange = new EventDispatcher();

    /**
     * The translation of key into the current locale, or null when there is none. No translations
     * are bundled, so the English key is the text.
     */
    public static String translate(String key) {
        return null;
    }
}
