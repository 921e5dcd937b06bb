// Stand-in for the game's random spread type: the members this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/** How a start's offset inside its spread region is drawn. */
public enum RandomSpreadType {
    /** Evenly over the region. */
    LINEAR,
    /** Towards the region's middle: the mean of two even draws. */
    TRIANGULAR;

    /** Written as the lower-case name. */
    public static final Codec<RandomSpreadType> CODEC = Codec.STRING.comapFlatMap(name -> {
        for (RandomSpreadType type : values()) {
            if (type.name().toLowerCase(Locale.ROOT).equals(name)) {
                return DataResult.success(type);
            }
        }
        return DataResult.error(() -> "Unknown spread type: " + name);
    }, type -> type.name().toLowerCase(Locale.ROOT));

    /** An offset in {@code 0..limit-1}. */
    public int evaluate(RandomSource random, int limit) {
        return this == LINEAR ? random.nextInt(limit) : (random.nextInt(limit) + random.nextInt(limit)) / 2;
    }
}
