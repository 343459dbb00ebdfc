// Stand-in for Minecraft's DataComponentType (the game is not available here): a named key for an
// item stack component.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
    @Override
    public String toString() {
        return name;
    }
}
