// Stand-in for the platform's translations: the members this project calls, over a loadable map.
package dev.dorbetro.kineticcore.api.text;

import com.google.gson.JsonParser;

import dev.dorbetro.kineticcore.api.runtime.KineticPlatform;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Translated text; a key with no loaded translation shows as the key itself. */
public final class KineticI18n {
    private KineticI18n() {
    }

    /** Replaces the loaded translations (key to pattern with %s or %1$s places). */
    public static void load(Map<String, String> translations) {
        I18n.load(translations);
    }

    /**
     * Loads the English language file, {@code assets/<mod>/lang/en_us.json}, of every loaded mod
     * from the class path, as the client's language manager does.
     */
    public static void loadModLanguages() {
        Map<String, String> translations = new HashMap<>();
        for (KineticPlatform.LoadedMod mod : KineticPlatform.loadedMods()) {
            InputStream in = KineticI18n.class.getClassLoader()
                    .getResourceAsStream("assets/" + mod.id() + "/lang/en_us.json");
            if (in == null) continue;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                        .forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        load(translations);
    }

    /** The translation of key with args put in its places, or the key when none is loaded. */
    public static MutableComponent translatable(String key, Object... args) {
        if (!I18n.exists(key)) return Component.literal(key);
        String pattern = I18n.get(key);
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
