// Stand-in for the platform's loader facade: the members this project calls.
package dev.dorbetro.kineticcore.api.runtime;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * The loader's folders and sides. The folders come from the system properties
 * {@code kinetic.gameDir} and {@code kinetic.configDir}, by default {@code run} and
 * {@code run/config} under the working directory.
 */
public final class KineticPlatform {
    private static final List<LoadedMod> MODS = new CopyOnWriteArrayList<>();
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

    /** Runs the client-side part where a client runs. */
    public static void runOnClient(Supplier<Runnable> call) {
        if (KineticClientRuntime.running()) {
            call.get().run();
        }
    }

    /** A mod the loader loaded, with the file or folder it came from. */
    public record LoadedMod(String id, @Nullable Path sourcePath) {
    }

    /** The loaded mods, in load order. */
    public static List<LoadedMod> loadedMods() {
        return List.copyOf(MODS);
    }

    /** Whether a mod of that id is loaded. */
    public static boolean isModLoaded(String id) {
        return MODS.stream().anyMatch(mod -> mod.id().equals(id));
    }

    /** Records a mod the host loaded. */
    public static void addLoadedMod(LoadedMod mod) {
        MODS.add(mod);
    }
}
