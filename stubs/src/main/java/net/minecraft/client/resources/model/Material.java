// Stand-in for Minecraft's baked material (the game is not available here): a sprite in an atlas.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record Material(TextureAtlasSprite sprite) {
}
