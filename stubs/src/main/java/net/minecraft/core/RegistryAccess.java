// Stand-in for Minecraft's RegistryAccess (the game is not available here): hands out the built-in
// registries by key.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    public static final RegistryAccess BUILT_IN = new RegistryAccess();

    private RegistryAccess() {}

    @SuppressWarnings("unchecked")
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        if (key.equals(Registries.BLOCK)) {
            return (HolderLookup.RegistryLookup<T>) BuiltInRegistries.BLOCK;
        }
        if (key.equals(Registries.ITEM)) {
            return (HolderLookup.RegistryLookup<T>) BuiltInRegistries.ITEM;
        }
        // Only block and item resolve here; the game serves many more registries.
        throw new IllegalStateException("Missing registry: " + key);
    }
}
