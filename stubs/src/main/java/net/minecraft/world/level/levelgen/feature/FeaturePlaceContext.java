// Stand-in for the game's feature placement context: the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

/**
 * Where and with what a feature is placed.
 *
 * @param level  the level being decorated
 * @param origin the feature's origin
 * @param config the feature's configuration
 */
public record FeaturePlaceContext<FC>(WorldGenLevel level, BlockPos origin, FC config) {
}
