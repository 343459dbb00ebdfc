/*
 * Exercises the cache read side. ChunkCacheCoverage counts cached, live and missing chunks and
 * refuses areas past 50,000 chunks. ChunkCacheReader resolves block states from cached chunks, and
 * ChunkCacheMap turns each cached chunk into a 16×16 colour tile. TempSelectionCache holds an
 * armed selection's chunks in memory. Chunks reach the disk cache by joining a world, placing
 * non-flat blocks and walking away. Reads then decode states through the built-in block registry.
 */
package com.oblatro.archetect.client.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.oblatro.archetect.client.ArchetectSettings;
import com.oblatro.archetect.client.Play;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The read side: coverage, block states, the map, and the in-memory selection cache. */
class ChunkCacheReadTest {
    @TempDir
    static Path gameDir;
    static Minecraft mc;
    /**
     * The built-in block registry decodes the block states stored in cached sections.
     */
    static final HolderLookup.RegistryLookup<Block> BLOCKS = RegistryAccess.BUILT_IN.lookupOrThrow(Registries.BLOCK);

    @BeforeAll
    static void startGame() {
        mc = CacheGame.start(gameDir);
        ArchetectSettings.setChunkCachingEnabled(true);
    }

    @Test
    void coverageCountsCachedAndMissingChunksLiveChunksAndTooLargeAreas() {
        CacheGame.join("Cover", true);
        CacheGame.place(1, -60, 1, Blocks.CRAFTING_TABLE);
        CacheGame.place(17, -60, 1, Blocks.CRAFTING_TABLE);
        CacheGame.walkAway();

        // Chunks 0 and 1 hold tables and were recorded; flat chunk 2 never was, so it is the one
        // missing sample.
        ChunkCacheCoverage.Result cached = ChunkCacheCoverage.query("sp:Cover", Level.OVERWORLD, 0, 0, 2, 0);
        assertEquals(2, cached.cachedCount());
        assertEquals(List.of(new ChunkPos(2, 0)), cached.missingSample());
        assertTrue(cached.oldestMillis() > 0 && cached.oldestMillis() <= cached.newestMillis());

        // Standing at chunk 10, chunk 2 is loaded again (flat, so never recorded) and counts as live.
        mc.teleport(160.5, mc.level.surfaceY(), 0.5);
        ChunkCacheCoverage.Result live = ChunkCacheCoverage.query("sp:Cover", Level.OVERWORLD, 0, 0, 2, 0,
                (x, z) -> mc.level.getChunkSource().getChunkNow(x, z) != null);
        assertEquals(3, live.cachedCount());
        assertEquals(0, live.missingCount());

        // 50,000 chunks are still scanned, with the sample capped; one more is too large.
        ChunkCacheCoverage.Result wide = ChunkCacheCoverage.query("sp:Cover", Level.OVERWORLD, 0, 0, 49_999, 0);
        assertFalse(wide.tooLargeToCheck());
        assertEquals(49_998, wide.missingCount());
        assertEquals(20, wide.missingSample().size());
        assertTrue(ChunkCacheCoverage.query("sp:Cover", Level.OVERWORLD, 0, 0, 50_000, 0).tooLargeToCheck());
    }

    @Test
    void readerResolvesCachedStatesAndTheMapBuildsOneColouredTilePerChunk() throws Exception {
        CacheGame.join("Reader", true);
        // Block x -3 is chunk -1, column -3 + 16 = 13; block z -22 is chunk -2, row -22 + 32 = 10.
        CacheGame.place(-3, -60, -22, Blocks.CRAFTING_TABLE);
        CacheGame.place(-3, 319, -22, Blocks.GOLD_BLOCK);
        CacheGame.walkAway();

        ChunkCacheReader reader = new ChunkCacheReader("sp:Reader", Level.OVERWORLD, BLOCKS);
        // Chunk (-1, -2): block x -3 is column 13 and z -22 is row 10.
        assertEquals(Blocks.CRAFTING_TABLE.defaultBlockState(), reader.resolve(-3, -60, -22));
        assertEquals(Blocks.GOLD_BLOCK.defaultBlockState(), reader.resolve(-3, 319, -22));
        // Another column of chunk (-1, -2): grass at y -61 is the flat world's surface.
        assertEquals(Blocks.GRASS_BLOCK.defaultBlockState(), reader.resolve(-16, -61, -17));
        assertEquals(Blocks.AIR.defaultBlockState(), reader.resolve(-1, 319, -32));
        // y 320 is past the top block of 319, and chunk (0, 0) was never cached, so both give
        // null.
        assertNull(reader.resolve(-3, 320, -22));
        assertNull(reader.resolve(0, -61, 0));

        List<ChunkCacheMap.ChunkTile> tiles = ChunkCacheMap.buildAsync("sp:Reader", BLOCKS).get(30, TimeUnit.SECONDS);
        assertEquals(1, tiles.size());
        ChunkCacheMap.ChunkTile tile = tiles.get(0);
        assertEquals(List.of(Level.OVERWORLD, -1, -2), List.of(tile.dimension(), tile.chunkX(), tile.chunkZ()));
        int gold = MapColor.GOLD.calculateARGBColor(MapColor.Brightness.NORMAL);
        int grass = MapColor.GRASS.calculateARGBColor(MapColor.Brightness.NORMAL);
        // Tile index row × 16 + column = 10 × 16 + 13 = 173. There the highest block is the gold
        // at 319, so it takes gold's colour.
        assertEquals(gold, tile.colorsArgb()[10 * 16 + 13]);
        assertEquals(grass, tile.colorsArgb()[0]);
        assertEquals(grass, tile.colorsArgb()[255]);
    }

    @Test
    void armedSelectionIsHeldInMemoryAndAnswersCoverageAndReads() {
        CacheGame.join("Temp", true);
        // Chunks x 1..2 by z 1..2 make 4 held chunks.
        captureSelection(1, 1, 2, 2);
        assertEquals(4, TempSelectionCache.status().heldChunks());

        // Flat chunks never reach the disk, so this is the memory answering.
        assertEquals(4, ChunkCacheCoverage.query("sp:Temp", Level.OVERWORLD, 1, 1, 2, 2).cachedCount());
        ChunkCacheReader reader = new ChunkCacheReader("sp:Temp", Level.OVERWORLD, BLOCKS);
        // x 47 is in chunk 2 and is read from memory; x 48 is in chunk 3, outside the area.
        assertEquals(Blocks.GRASS_BLOCK.defaultBlockState(), reader.resolve(47, -61, 16));
        assertNull(reader.resolve(48, -61, 16));

        TempSelectionCache.disarm();
        // Disarming drops the held chunks, and the flat ones were never on disk.
        assertEquals(0, ChunkCacheCoverage.query("sp:Temp", Level.OVERWORLD, 1, 1, 2, 2).cachedCount());
    }

    @Test
    void reArmingKeepsOnlyOverlapAndDropsCapturesStartedUnderTheOldArea() {
        CacheGame.join("Rearm", true);
        captureSelection(1, 1, 2, 2);
        // Of chunks 1..2 × 1..2, only (2, 2) also lies in 2..3 × 2..3, so one chunk is kept.
        TempSelectionCache.arm("sp:Rearm", Level.OVERWORLD, 2, 2, 3, 3);
        assertEquals(1, TempSelectionCache.status().heldChunks());

        // Three captures are in flight when the area changes again, though they stay inside it.
        TempSelectionCache.onClientTick();
        TempSelectionCache.sweepLoadedChunks(mc);
        // Re-arming drops captures begun under the 2..3 area, even though 2..4 contains them, so
        // the count stays at 1.
        TempSelectionCache.arm("sp:Rearm", Level.OVERWORLD, 2, 2, 4, 4);
        Play.settle();
        assertEquals(1, TempSelectionCache.status().heldChunks());

        // A different server key keeps nothing, even with the same area.
        TempSelectionCache.arm("sp:Other", Level.OVERWORLD, 2, 2, 4, 4);
        assertEquals(0, TempSelectionCache.status().heldChunks());
        TempSelectionCache.disarm();
    }

    /** Arms an area and sweeps it as the selection renderer does each frame, one tick at a time. */
    private static void captureSelection(int minX, int minZ, int maxX, int maxZ) {
        // Arms under the current world's key, then gives three ticks of tick, sweep and settle so
        // captures started on one tick finish before the next.
        TempSelectionCache.arm(ServerIdentity.current(), Level.OVERWORLD, minX, minZ, maxX, maxZ);
        for (int tick = 0; tick < 3; tick++) {
            TempSelectionCache.onClientTick();
            TempSelectionCache.sweepLoadedChunks(mc);
            Play.settle();
        }
    }
}
