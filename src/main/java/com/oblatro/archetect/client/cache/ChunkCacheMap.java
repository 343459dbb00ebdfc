package com.oblatro.archetect.client.cache;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.schematic.SchematicLoader;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Builds the world map backdrop from the on-disk chunk cache, using only
 * on-disk reads via {@link SchematicLoader}'s async executor and CPU sampling.
 *
 * <p>Scans with {@link ChunkCacheIndex#listChunkFilesForServer} and resolves
 * blocks with {@link ChunkCacheReader}, then samples each chunk's top-most
 * non-air block per column into a {@value #SAMPLE_GRID}×{@value #SAMPLE_GRID}
 * ARGB color grid using {@link MapColor}.</p>
 */
public final class ChunkCacheMap {

    /** Edge length (in texels) of one chunk's sampled color grid — one texel per block column. */
    public static final int SAMPLE_GRID = 16;

    private ChunkCacheMap() {
    }

    /**
     * One chunk's cached map color grid, at chunk-grid coordinates.
     *
     * @param colorsArgb row-major {@value #SAMPLE_GRID}×{@value #SAMPLE_GRID},
     *                   index = {@code z * SAMPLE_GRID + x}.
     * @param averageArgb the mean of {@code colorsArgb}, precomputed once.
     */
    public record ChunkTile(ResourceKey<Level> dimension, int chunkX, int chunkZ,
                            long timestampMillis, int[] colorsArgb, int averageArgb) {
    }

    private static int averageColor(int[] colors) {
        long r = 0, g = 0, b = 0;
        for (int argb : colors) {
            r += (argb >> 16) & 0xff;
            g += (argb >> 8) & 0xff;
            b += argb & 0xff;
        }
        int count = colors.length;
        // Alpha is dropped and forced opaque, and each channel is the truncated mean. Example:
        // 0xFF000000 and 0xFFFF0000 average to 0xFF7F0000. Needs a non-empty array; sampleColors
        // always passes 256 entries.
        return 0xff000000 | ((int) (r / count) << 16) | ((int) (g / count) << 8) | (int) (b / count);
    }

    /**
     * Scans every {@code .chunkmeta} for {@code serverKey} and samples its
     * sections on {@link SchematicLoader}'s executor rather than the caller's
     * thread. One {@link ChunkCacheReader} is created per dimension of the
     * server and shared by all of that dimension's chunks.
     */
    public static CompletableFuture<List<ChunkTile>> buildAsync(String serverKey,
                                                                 HolderLookup.RegistryLookup<Block> blockLookup) {
        // Runs off the caller's thread, and the logged time covers listing, reading and sampling
        // together.
        return SchematicLoader.supplyAsync(() -> {
            long startNanos = System.nanoTime();
            List<ChunkTile> tiles = build(serverKey, blockLookup);
            Archetect.LOGGER.info("[ChunkCacheMap] sampled {} chunk(s) for {} in {} ms",
                    tiles.size(), serverKey, (System.nanoTime() - startNanos) / 1_000_000L);
            return tiles;
        });
    }

    private static List<ChunkTile> build(String serverKey,
                                          HolderLookup.RegistryLookup<Block> blockLookup) {
        // Concurrent because parallel stream workers share it. computeIfAbsent makes one reader
        // per dimension key, so that reader's caches serve every chunk of the dimension.
        Map<String, ChunkCacheReader> readersByDimensionKey = new ConcurrentHashMap<>();

        // Per-chunk section decoding runs in parallel; unreadable chunk files
        // are skipped.
        return ChunkCacheIndex.listChunkFilesForServer(serverKey).parallelStream()
                .map(file -> {
                    ChunkCacheIndex.ChunkMetadata metadata = ChunkCacheIndex.readAny(file);
                    if (metadata == null) {
                        // Unreadable records become null here and are dropped by the filter below.
                        return null;
                    }
                    ChunkCacheReader reader = readersByDimensionKey.computeIfAbsent(
                            metadata.dimensionKey(),
                            key -> new ChunkCacheReader(serverKey,
                                    ResourceKey.create(Registries.DIMENSION, Identifier.parse(key)),
                                    blockLookup));

                    // The position comes from the filename because the record itself stores no
                    // chunk coordinates.
                    ChunkPos pos = ChunkCacheIndex.chunkPosOf(file);
                    int[] colorsArgb = sampleColors(reader, metadata);
                    return new ChunkTile(
                            ResourceKey.create(Registries.DIMENSION,
                                    Identifier.parse(metadata.dimensionKey())),
                            pos.x(), pos.z(), metadata.timestampMillis(), colorsArgb, averageColor(colorsArgb));
                })
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Samples a chunk's full 16x16 top-most non-air color grid in a single
     * pass over its section stack instead of 256 independent
     * {@link ChunkCacheReader#resolveTopNonAir} calls.
     */
    private static int[] sampleColors(ChunkCacheReader reader, ChunkCacheIndex.ChunkMetadata metadata) {
        // Covers every stored section. Example: minSectionY -4 with 24 hashes gives minY -64 and
        // maxY 319.
        int minY = metadata.minSectionY() << 4;
        int maxY = minY + (metadata.sectionHashes().size() << 4) - 1;
        BlockState[] tops = new BlockState[SAMPLE_GRID * SAMPLE_GRID];
        reader.resolveTopNonAirColumns(metadata, minY, maxY, tops);

        int[] colors = new int[tops.length];
        for (int i = 0; i < tops.length; i++) {
            // A null entry means the column has no non-air block in range, or none of its sections
            // could be read.
            colors[i] = tops[i] == null
                    ? 0xFF3A3A3A // empty column — flat dark gray fallback
                    : tops[i].getBlock().defaultMapColor().calculateARGBColor(MapColor.Brightness.NORMAL);
        }
        return colors;
    }
}
