// Stand-in for the platform's runtime texture uploads: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.render;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

/**
 * Uploads PNG images as textures. The PNG is decoded for real, so a broken image fails; the
 * textures stay live under their names until released, and {@link #live()} lists them.
 */
public final class KineticRuntimeTextures {
    private static final Map<Identifier, KineticTexture> LIVE = new LinkedHashMap<>();

    private KineticRuntimeTextures() {
    }

    /** Decodes the PNG and makes it a texture named namespace:path, replacing one of that name. */
    public static KineticTexture upload(String namespace, String path, byte[] png) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (image == null) {
            throw new IllegalArgumentException("Not an image: " + namespace + ":" + path);
        }
        KineticTexture texture = new KineticTexture(Identifier.fromNamespaceAndPath(namespace, path),
                image.getWidth(), image.getHeight());
        synchronized (LIVE) {
            LIVE.put(texture.id(), texture);
        }
        return texture;
    }

    /** Frees the texture; a texture already replaced under its name or released is left alone. */
    public static void release(KineticTexture texture) {
        synchronized (LIVE) {
            LIVE.remove(texture.id(), texture);
        }
    }

    /** The textures uploaded and not released, by name. */
    public static Map<Identifier, KineticTexture> live() {
        synchronized (LIVE) {
            return new LinkedHashMap<>(LIVE);
        }
    }
}
