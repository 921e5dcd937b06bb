// Stand-in for the game's texture material: the members this project calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A texture of the block atlas, with its sprite. */
public record Material(TextureAtlasSprite sprite) {
}
