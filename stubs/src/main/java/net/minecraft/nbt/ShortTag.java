// Stand-in for Minecraft's ShortTag (the game is not available here): one short.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {

    @Override
    public Number box() {
        return value;
    }
}
