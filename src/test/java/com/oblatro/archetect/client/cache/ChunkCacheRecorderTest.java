/*
 * Drives one started game through CacheGame (join a world, place blocks, walk away so chunks
 * unload), then checks what the recorder left on disk, both as files under the server's folder and
 * as read back through ChunkCacheIndex and ChunkCacheReader. A single game, started once in
 * startGame, and a single static game folder serve every test. Each test therefore joins a world
 * or server under its own name to keep its cache key apart. ArchetectSettings is static as well,
 * which is why each test sets chunk caching itself before joining.
 */
package com.oblatro.archetect.client.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.oblatro.archetect.client.ArchetectSettings;
import com.oblatro.archetect.client.Play;
import com.oblatro.archetect.schematic.SchematicLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The write path: chunk events in, chunk records and section blobs out. */
class ChunkCacheRecorderTest {
    /**
     * Static because startGame is static and runs once for the class, so every test's files land
     * under this one folder.
     */
    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void startGame() {
        mc = CacheGame.start(gameDir);
    }

    @Test
    void unloadedPlayerMadeChunkIsRecordedAndFlatChunksAreSkipped() throws Exception {
        ArchetectSettings.setChunkCachingEnabled(true);
        // With true the cache is keyed 'sp:Rec World', the singleplayer form the reads below use.
        CacheGame.join("Rec World", true);
        // Block x -5 and z -7 floor-divide by 16 to chunk (-1, -1), the player-made chunk the
        // assertions look for.
        CacheGame.place(-5, -60, -7, Blocks.CRAFTING_TABLE);
        // Chunk (2, 2) gets only redstone ore, and the count of one chunk file below requires that
        // this chunk is not recorded.
        CacheGame.place(40, -62, 40, Blocks.REDSTONE_ORE);
        CacheGame.walkAway();

        // The folder for key 'sp:Rec World', with its colon and space written as underscores.
        Path server = CacheGame.serverDir(gameDir, "sp_Rec_World");
        // Chunk (-1, -1) lies in zone (-1, -1): the zone index floors toward negative infinity.
        assertTrue(Files.isRegularFile(server.resolve("minecraft_overworld/region/-1_-1/-1_-1.chunkmeta")));
        ChunkCacheIndex.ChunkMetadata metadata = ChunkCacheIndex.read("sp:Rec World", Level.OVERWORLD, new ChunkPos(-1, -1));
        // One hash for every section of the chunk's height, including sections where nothing was
        // placed.
        assertEquals(24, metadata.sectionHashes().size());
        for (String hash : metadata.sectionHashes()) {
            // Each blob sits under a folder named by its hash's first two characters, and the hash
            // doubles as the failure message.
            assertTrue(Files.isRegularFile(server.resolve("sections").resolve(hash.substring(0, 2)).resolve(hash)), hash);
        }
        // The other 288 chunks that loaded and unloaded are bare flat world, one with natural ore.
        assertEquals(1, ChunkCacheIndex.listChunkFilesForServer("sp:Rec World").size());
        try (Stream<Path> files = Files.walk(server)) {
            // No write may leave a .tmp file behind once recording is done.
            assertTrue(files.noneMatch(p -> p.toString().endsWith(".tmp")));
        }
    }

    @Test
    void aChunkIsRecordedAsSeenThoughItChangesBeforeItsEncodingRuns() {
        ArchetectSettings.setChunkCachingEnabled(true);
        CacheGame.join("Seen", true);
        CacheGame.place(1, -60, 1, Blocks.CRAFTING_TABLE);
        CacheGame.walkAway();
        // The loader's one worker is held while the chunk loads again and changes.
        CompletableFuture<Void> held = new CompletableFuture<>();
        // held::join occupies the loader's worker until held completes, so any encoding queued on
        // that worker waits while the chunk is changed.
        SchematicLoader.runAsync(held::join);
        // Coming back loads chunk (0, 0) again, and the furnace then replaces the crafting table
        // at the same spot.
        mc.teleport(0.5, mc.level.surfaceY(), 0.5);
        CacheGame.place(1, -60, 1, Blocks.FURNACE);
        held.complete(null);
        Play.settle();

        ChunkCacheReader reader = new ChunkCacheReader("sp:Seen", Level.OVERWORLD,
                RegistryAccess.BUILT_IN.lookupOrThrow(Registries.BLOCK));
        // Still the crafting table: the record holds the chunk as it was when it unloaded, not as
        // the delayed encoding would find it.
        assertEquals(Blocks.CRAFTING_TABLE.defaultBlockState(), reader.resolve(1, -60, 1));
    }

    @Test
    void bufferedChunksAreFlushedWhenCachingIsTurnedOnButNeverOverANewerRecord() {
        ArchetectSettings.setChunkCachingEnabled(false);
        // false gives the 'mp:' key, and with caching off the chunks seen now are only buffered.
        CacheGame.join("buffer.example", false);
        CacheGame.place(1, -60, 1, Blocks.CRAFTING_TABLE);
        mc.teleport(320.5, mc.level.surfaceY(), 0.5);
        // Block x 321 lies in chunk (20, 0), so the buffer now holds chunks (0, 0) and (20, 0).
        CacheGame.place(321, -60, 1, Blocks.CRAFTING_TABLE);
        CacheGame.walkAway();
        assertEquals(List.of(), ChunkCacheIndex.listChunkFilesForServer("mp:buffer.example"));

        // Chunk (0, 0) is seen again with caching on, changed, and recorded newer than its buffered copy.
        ArchetectSettings.setChunkCachingEnabled(true);
        mc.teleport(0.5, mc.level.surfaceY(), 0.5);
        // Block (2, 1) is also in chunk (0, 0), and the furnace sets the newer record apart from
        // the buffered copy, which lacks it.
        CacheGame.place(2, -60, 1, Blocks.FURNACE);
        CacheGame.walkAway();
        // Kept so the check below can show that flushing left this record untouched.
        long recorded = ChunkCacheIndex.read("mp:buffer.example", Level.OVERWORLD, new ChunkPos(0, 0)).timestampMillis();

        // Writes the buffered chunks: (20, 0) is new, while the buffered (0, 0) is older than its
        // record and must be skipped.
        ChunkCacheRecorder.flushRollingBufferToDisk();
        Play.settle();

        ChunkCacheReader reader = new ChunkCacheReader("mp:buffer.example", Level.OVERWORLD,
                RegistryAccess.BUILT_IN.lookupOrThrow(Registries.BLOCK));
        assertEquals(Blocks.CRAFTING_TABLE.defaultBlockState(), reader.resolve(321, -60, 1));
        // The furnace here and the unchanged timestamp below both show that the older buffered
        // copy did not replace the record.
        assertEquals(Blocks.FURNACE.defaultBlockState(), reader.resolve(2, -60, 1));
        assertEquals(recorded, ChunkCacheIndex.read("mp:buffer.example", Level.OVERWORLD, new ChunkPos(0, 0)).timestampMillis());
    }

    @Test
    void disconnectDropsTheRollingBufferAndTheLoadedChunksItScans() {
        ArchetectSettings.setChunkCachingEnabled(false);
        CacheGame.join("clear.example", false);
        CacheGame.place(1, -60, 1, Blocks.CRAFTING_TABLE);
        mc.teleport(320.5, mc.level.surfaceY(), 0.5);
        // Still loaded when the player leaves, so the disconnect scan encodes it after buffering stops.
        CacheGame.place(321, -60, 1, Blocks.CRAFTING_TABLE);

        // Joining another server leaves clear.example, which must drop the buffered chunk (0, 0)
        // and the late encoding of the still-loaded chunk (20, 0).
        CacheGame.join("next.example", false);
        ArchetectSettings.setChunkCachingEnabled(true);
        // With caching on, a flush would write anything the buffer still held, yet neither server
        // may get a chunk file.
        ChunkCacheRecorder.flushRollingBufferToDisk();
        Play.settle();

        assertEquals(List.of(), ChunkCacheIndex.listChunkFilesForServer("mp:clear.example"));
        assertEquals(List.of(), ChunkCacheIndex.listChunkFilesForServer("mp:next.example"));
    }
}
