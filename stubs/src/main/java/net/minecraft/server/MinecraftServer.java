// Stand-in for Minecraft's MinecraftServer (the game is not available here): a server with its world
// folder.
package net.minecraft.server;

import net.minecraft.world.level.storage.LevelStorageSource;

public class MinecraftServer {
    protected final LevelStorageSource.LevelStorageAccess storageSource;

    public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource) {
        this.storageSource = storageSource;
    }
}
