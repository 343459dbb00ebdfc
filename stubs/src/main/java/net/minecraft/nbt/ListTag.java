// Stand-in for Minecraft's ListTag (the game is not available here): tags in order, with the game's
// "...Or" getters; equality and text form are deep.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    public boolean add(Tag tag) {
        return tags.add(tag);
    }

    public int size() {
        return tags.size();
    }

    public Tag get(int index) {
        return tags.get(index);
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return at(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public double getDoubleOr(int index, double fallback) {
        return at(index) instanceof NumericTag number ? number.box().doubleValue() : fallback;
    }

    public float getFloatOr(int index, float fallback) {
        return at(index) instanceof NumericTag number ? number.box().floatValue() : fallback;
    }

    private Tag at(int index) {
        return index >= 0 && index < tags.size() ? tags.get(index) : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag list && tags.equals(list.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Java list text with ", " separators, not the game's SNBT.
        return tags.toString();
    }
}
