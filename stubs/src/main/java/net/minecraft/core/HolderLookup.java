// Stand-in for Minecraft's HolderLookup (the game is not available here).
package net.minecraft.core;

public interface HolderLookup<T> {
    /** A lookup over one registry; the stand-in registries are their own lookups. */
    interface RegistryLookup<T> extends HolderLookup<T> {
    }
}
