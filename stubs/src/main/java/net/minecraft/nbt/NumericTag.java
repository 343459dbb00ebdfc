// Stand-in for Minecraft's NumericTag (the game is not available here): the numeric NBT tags, read
// through each other's types as the game's getters do.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
