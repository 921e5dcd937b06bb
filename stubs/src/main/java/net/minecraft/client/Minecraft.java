// Stand-in for the game's client: the members this project calls.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ModelManager;

/** The one client of this process, with its level, block models and block colors. */
public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The level shown, null outside a world; set through {@code KineticClientRuntime.setLevel}. */
    @Nullable
    public volatile ClientLevel level;
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();

    private Minecraft() {
    }

    /** The client. */
    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The block models. */
    public ModelManager getModelManager() {
        return modelManager;
    }

    /** The block tint sources. */
    public BlockColors getBlockColors() {
        return blockColors;
    }
}
