// Stand-in for the platform's snapshot thumbnail renderer: the members this project calls.
package dev.dorbetro.kineticcore.api.world.structure;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws block snapshots as small pictures: a top-down view fitted into a square, each column the
 * colour of its highest block, brighter the higher that block is; empty columns stay transparent.
 */
public final class KineticSnapshotThumbnail {
    /** Colours of common blocks; other blocks get a colour made from their id. */
    private static final Map<String, Integer> COLOURS = Map.of(
            "minecraft:stone", 0x707070,
            "minecraft:bedrock", 0x505050,
            "minecraft:dirt", 0x976D4D,
            "minecraft:grass_block", 0x7FB238,
            "minecraft:sand", 0xF7E9A3,
            "minecraft:water", 0x4040FF,
            "minecraft:lava", 0xFF5A00,
            "minecraft:oak_planks", 0x8F7748,
            "minecraft:glass", 0xC0D8E0,
            "minecraft:chest", 0xA0722B);
    /** The colour of a block this side does not know. */
    private static final int MISSING = 0xD03030;

    private KineticSnapshotThumbnail() {
    }

    /** The snapshot drawn top-down into {@code size} x {@code size} ARGB pixels, row by row. */
    public static int[] render(KineticBlockSnapshot snapshot, int size) {
        int sx = snapshot.sizeX();
        int sz = snapshot.sizeZ();
        int[] argb = new int[size * size];
        if (sx <= 0 || sz <= 0 || snapshot.sizeY() <= 0) {
            return argb;
        }
        int[] columns = new int[sx * sz];
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                columns[x + z * sx] = column(snapshot, x, z);
            }
        }
        int span = Math.max(sx, sz);
        int width = Math.max(1, size * sx / span);
        int height = Math.max(1, size * sz / span);
        int left = (size - width) / 2;
        int top = (size - height) / 2;
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                argb[left + px + (top + py) * size] = columns[px * sx / width + (py * sz / height) * sx];
            }
        }
        return argb;
    }

    /** The ARGB pixels, row by row, as PNG bytes. */
    public static byte[] encodePng(int[] argb, int width, int height) {
        if (width <= 0 || height <= 0 || argb.length != width * height) {
            throw new IllegalArgumentException("Expected " + width + " x " + height + " pixels, got " + argb.length);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, "png", out)) {
                throw new IllegalStateException("No PNG writer");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The ARGB colour of a column's highest visible block, shaded by its height; 0 when it has none. */
    private static int column(KineticBlockSnapshot snapshot, int x, int z) {
        for (int y = snapshot.sizeY() - 1; y >= 0; y--) {
            int index = snapshot.index(x, y, z);
            if (index == 0) {
                continue;
            }
            String name = snapshot.paletteName(index);
            int bracket = name.indexOf('[');
            String id = bracket < 0 ? name : name.substring(0, bracket);
            BlockState state = snapshot.paletteState(index);
            if (state != null && state.isAir() || id.equals("minecraft:structure_void")) {
                continue;
            }
            int rgb = state == null ? MISSING : COLOURS.getOrDefault(id,
                    Color.HSBtoRGB((id.hashCode() & 0xFFFF) / 65536F, 0.45F, 0.75F) & 0xFFFFFF);
            float shade = 0.55F + 0.45F * y / Math.max(1, snapshot.sizeY() - 1);
            return 0xFF000000 | (int) ((rgb >> 16 & 0xFF) * shade) << 16
                    | (int) ((rgb >> 8 & 0xFF) * shade) << 8 | (int) ((rgb & 0xFF) * shade);
        }
        return 0;
    }
}
