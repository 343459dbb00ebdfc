// Stand-in for Minecraft's Tag (the game is not available here): the common type of every NBT tag.
package net.minecraft.nbt;

/** One NBT value; {@link NbtIo} turns a tree of these into the binary format and back. */
public interface Tag {
}
