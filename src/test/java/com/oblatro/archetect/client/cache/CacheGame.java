/*
 * Starts the game once in a temp game dir with ChunkCacheRecorder registered. It also gives the
 * cache tests helpers to switch worlds, place blocks, unload chunks and locate a server's cache
 * folder. Tests call start before anything else, then join a world before placing blocks, and
 * walkAway to make loaded chunks unload so the recorder sees them.
 */
package com.oblatro.archetect.client.cache;

import java.nio.file.Path;

import com.oblatro.archetect.client.Play;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/** The game stand-in with the recorder registered once, as the client does, in a temp game dir. */
final class CacheGame {
    private CacheGame() {
    }

    /** Call once per test class, before any cache class reads its file paths. */
    static Minecraft start(Path gameDir) {
        // The first caller of getInstance() is the client thread: the test thread, not the loader.
        Minecraft mc = Minecraft.getInstance();
        // The game dir must be set before register and before any cache path is read, so cache
        // files land under the temp folder.
        FabricLoader.getInstance().setGameDir(gameDir);
        ChunkCacheRecorder.register();
        // Settling runs any tasks register queued before a test begins.
        Play.settle();
        return mc;
    }

    /**
     * Leaves the current world first and runs the queued disconnect task, so it scans and clears
     * the world it belongs to rather than the next one.
     */
    static Minecraft join(String world, boolean singleplayer) {
        Minecraft mc = Minecraft.getInstance();
        // Disconnecting and settling before the join lets the disconnect task run against the
        // world being left.
        mc.disconnect();
        Play.settle();
        if (singleplayer) {
            mc.joinSingleplayer(world);
        } else {
            mc.joinMultiplayer(world);
        }
        Play.settle();
        return mc;
    }

    static void place(int x, int y, int z, Block block) {
        // A false return from setBlock is reported as an unloaded chunk, so a test placing outside
        // loaded chunks fails loudly instead of silently.
        if (!Minecraft.getInstance().level.setBlock(new BlockPos(x, y, z), block.defaultBlockState())) {
            throw new AssertionError("chunk not loaded at " + x + " " + z);
        }
    }

    /** Teleports far enough that every chunk loaded so far unloads, firing the events. */
    static void walkAway() {
        Minecraft mc = Minecraft.getInstance();
        // 100,000 blocks east at surface height is far past any load range, so every earlier chunk
        // unloads.
        mc.teleport(mc.player.getX() + 100_000, mc.level.surfaceY(), mc.player.getZ());
        Play.settle();
    }

    static Path serverDir(Path gameDir, String folder) {
        // Cache folders sit under config/archetect/cache/servers and are named per server, as in
        // sp_Evict or mp_a.example.
        return gameDir.resolve("config/archetect/cache/servers").resolve(folder);
    }
}
