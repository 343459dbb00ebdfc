// Stand-in for Minecraft's UvMapping (the game is not available here): how a model's texture
// coordinates map into a sprite; passed through only.
package net.minecraft.client.renderer.texture;

public interface UvMapping {
}
