// Stand-in for Minecraft's Attribute (the game is not available here): a named value with a default.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(double defaultValue) {
}
