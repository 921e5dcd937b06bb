// Stand-in for the platform's loader facade: the members this project calls.
package dev.dorbetro.kineticcore.api.runtime;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * The loader's folders and sides. The folders come from the system properties
 * {@code kinetic.gameDir} and {@code kinetic.configDir}, by default {@code run} and
 * {@code run/config} under the working directory.
 */
public final class KineticPlatform {
    private KineticPlatform() {
    }

    /** The game folder. */
    public static Path gameDirectory() {
        return Path.of(System.getProperty("kinetic.gameDir", "run")).toAbsolutePath();
    }

    /** The config folder. */
    public static Path configDirectory() {
        return Path.of(System.getProperty("kinetic.configDir",
                gameDirectory().resolve("config").toString())).toAbsolutePath();
    }

    /** Runs the client-side supplier where a client runs, else gives the fallback. */
    public static <T> T callOnClient(Supplier<Supplier<T>> call, T fallback) {
        return KineticClientRuntime.running() ? call.get().get() : fallback;
    }
}
