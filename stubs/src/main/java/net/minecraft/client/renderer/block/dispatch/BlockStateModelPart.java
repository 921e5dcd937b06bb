// Stand-in for the game's block model part: the members this project calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** Quads of a block model: those culled by a side, and those never culled. */
public final class BlockStateModelPart {
    private final Map<Direction, List<BakedQuad>> culled;
    private final List<BakedQuad> unculled;

    public BlockStateModelPart(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled) {
        this.culled = Map.copyOf(culled);
        this.unculled = List.copyOf(unculled);
    }

    /** The quads culled by that side, or with null the quads never culled. */
    public List<BakedQuad> getQuads(@Nullable Direction side) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }
}
