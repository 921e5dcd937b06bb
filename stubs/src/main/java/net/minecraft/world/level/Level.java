// Stand-in for the game's level: the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A dimension of a world, on the server or on the client. */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registries;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registries) {
        this.dimension = dimension;
        this.registries = registries;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    /** The dimension this level is. */
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The registries of the world. */
    public RegistryAccess registryAccess() {
        return registries;
    }
}
