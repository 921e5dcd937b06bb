// Stand-in host's example: starts the game through the weaving class loader and runs chat lines.
package dev.dorbetro.kineticcore.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/**
 * Runs each argument (or, with none, each line of standard input) as the player's chat command,
 * or {@code tick N}, on the world folder named by {@code kinetic.world} (default {@code run/world}).
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        List<String> lines = args.length > 0 ? List.of(args)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().toList();
        Path world = Path.of(System.getProperty("kinetic.world", "run/world")).toAbsolutePath();
        Class<?> script = Class.forName("dev.dorbetro.kineticcore.launch.KineticScript", true, MixinHost.loader());
        script.getMethod("run", Path.class, List.class, PrintStream.class).invoke(null, world, lines, System.out);
    }
}
