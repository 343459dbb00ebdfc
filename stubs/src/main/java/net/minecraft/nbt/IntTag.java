// Stand-in for Minecraft's IntTag (the game is not available here): one int.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {

    @Override
    public Number box() {
        return value;
    }
}
