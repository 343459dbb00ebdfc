// Stand-in for Minecraft's LongTag (the game is not available here): one long.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {

    @Override
    public Number box() {
        return value;
    }
}
