// Stand-in for Minecraft's TextureAtlasSprite (the game is not available here): a sprite in an atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents) {
    @Override
    public String toString() {
        return contents.name().toString();
    }
}
