// Stand-in for the platform's runtime texture: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.render;

import net.minecraft.resources.Identifier;

/** A texture uploaded at run time, with its name and pixel size. */
public final class KineticTexture {
    private final Identifier id;
    private final int width;
    private final int height;

    KineticTexture(Identifier id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    /** The texture's name. */
    public Identifier id() {
        return id;
    }

    /** The width in pixels. */
    public int textureWidth() {
        return width;
    }

    /** The height in pixels. */
    public int textureHeight() {
        return height;
    }
}
