// Stand-in for the game's client language: the members this project calls.
package net.minecraft.client.resources.language;

import java.util.Map;

/** The client's loaded translations. */
public final class I18n {
    private static volatile Map<String, String> language = Map.of();

    private I18n() {
    }

    /** Replaces the loaded translations. */
    public static void load(Map<String, String> translations) {
        language = Map.copyOf(translations);
    }

    /** Whether the key has a translation. */
    public static boolean exists(String key) {
        return language.containsKey(key);
    }

    /** The translation of the key, or the key when it has none. */
    public static String get(String key) {
        return language.getOrDefault(key, key);
    }
}
