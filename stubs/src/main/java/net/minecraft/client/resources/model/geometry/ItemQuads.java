// Stand-in for Minecraft's ItemQuads (the game is not available here): an item model's quads; passed
// through only.
package net.minecraft.client.resources.model.geometry;

public class ItemQuads {
}
