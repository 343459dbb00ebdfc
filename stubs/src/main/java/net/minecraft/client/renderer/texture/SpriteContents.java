// Stand-in for Minecraft's SpriteContents (the game is not available here): a sprite's name and size.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record SpriteContents(Identifier name, int width, int height) {
}
