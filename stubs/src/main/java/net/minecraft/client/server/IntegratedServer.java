// Stand-in for Minecraft's IntegratedServer (the game is not available here): the singleplayer
// server. Nothing applies mixins here, so it implements the mod's accessor itself, standing for the
// game after Mixin ran.
package net.minecraft.client.server;

import com.oblatro.archetect.client.mixin.MinecraftServerAccessor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

public class IntegratedServer extends MinecraftServer implements MinecraftServerAccessor {
    public IntegratedServer(LevelStorageSource.LevelStorageAccess storageSource) {
        super(storageSource);
    }

    @Override
    public LevelStorageSource.LevelStorageAccess archetect$storageSource() {
        return storageSource;
    }
}
