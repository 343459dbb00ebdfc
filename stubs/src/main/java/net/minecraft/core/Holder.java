// Stand-in for Minecraft's Holder (the game is not available here): a registered value with its id.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public record Holder<T>(Identifier id, T value) {
    public String getRegisteredName() {
        return id.toString();
    }

    @Override
    public String toString() {
        return "Reference{" + id + "}";
    }
}
