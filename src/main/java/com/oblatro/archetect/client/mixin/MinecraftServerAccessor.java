/*
 * Mixin accessor that lets code cast a MinecraftServer to this interface and read its private
 * storageSource field, the server's level storage access.
 */
package com.oblatro.archetect.client.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the server's private {@link LevelStorageSource.LevelStorageAccess}.
 */
@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {

    /**
     * Mixin generates this getter, so the string must match the field's name.
     */
    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess archetect$storageSource();
}
