// Stand-in for the platform's translations: the members this project calls, over a loadable map.
package dev.dorbetro.kineticcore.api.text;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Translated text; a key with no loaded translation shows as the key itself. */
public final class KineticI18n {
    private static volatile Map<String, String> language = Map.of();

    private KineticI18n() {
    }

    /** Replaces the loaded translations (key to pattern with %s or %1$s places). */
    public static void load(Map<String, String> translations) {
        language = Map.copyOf(translations);
    }

    /** The translation of key with args put in its places, or the key when none is loaded. */
    public static MutableComponent translatable(String key, Object... args) {
        String pattern = language.get(key);
        if (pattern == null) return Component.literal(key);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        try {
            return Component.literal(String.format(Locale.ROOT, pattern, values));
        } catch (IllegalFormatException e) {
            return Component.literal(pattern);
        }
    }
}
