// Stand-in for Minecraft's ByteTag (the game is not available here): one byte.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {

    @Override
    public Number box() {
        return value;
    }
}
