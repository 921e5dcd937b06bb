// Stand-in for the game's baked quad: the members this project calls.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/** One four-cornered face of a block model, with packed texture coordinates per corner. */
public final class BakedQuad {
    private final Vector3fc[] positions;
    private final long[] packedUVs;
    private final Direction direction;
    private final MaterialInfo materialInfo;

    public BakedQuad(Vector3fc[] positions, long[] packedUVs, Direction direction, MaterialInfo materialInfo) {
        this.positions = positions.clone();
        this.packedUVs = packedUVs.clone();
        this.direction = direction;
        this.materialInfo = materialInfo;
    }

    /** The position of a corner, 0 to 3, within the block. */
    public Vector3fc position(int corner) {
        return positions[corner];
    }

    /** The texture coordinates of a corner, packed as by {@code UVPair.pack}. */
    public long packedUV(int corner) {
        return packedUVs[corner];
    }

    /** The side the quad faces. */
    public Direction direction() {
        return direction;
    }

    /** How the quad is tinted. */
    public MaterialInfo materialInfo() {
        return materialInfo;
    }

    /** The quad's tint index, negative for none. */
    public record MaterialInfo(int tintIndex) {
    }
}
