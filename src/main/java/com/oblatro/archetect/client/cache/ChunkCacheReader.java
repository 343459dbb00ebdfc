package com.oblatro.archetect.client.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * On-demand resolver for one server+dimension's chunk cache. Resolution only
 * reads the client-side cache ({@link TempSelectionCache}, then
 * {@link ChunkCacheIndex}/{@link SectionBlobStore}), never the currently
 * loaded level.
 *
 * <p>Keeps a cache of decoded sections, cleared completely once it exceeds
 * {@link #MAX_CACHED_SECTIONS}, and a cache of per-chunk metadata (whether a
 * record exists and which sections it references).</p>
 */
public final class ChunkCacheReader {

    /** Decoded-section cache size above which the whole cache is cleared. */
    private static final int MAX_CACHED_SECTIONS = 4096;

    private final String serverKey;
    private final ResourceKey<Level> dimension;
    private final HolderLookup.RegistryLookup<Block> blockLookup;

    /**
     * Both caches store Optional.empty for misses, so a chunk or blob absent at first lookup stays
     * absent for this reader's lifetime. Neither map is invalidated in this class.
     */
    private final Map<Long, Optional<ChunkCacheIndex.ChunkMetadata>> chunkMetadataCache = new ConcurrentHashMap<>();
    private final Map<String, Optional<ChunkSectionCodec.DecodedSection>> sectionCache = new ConcurrentHashMap<>();

    public static final int COLUMNS_PER_CHUNK_EDGE = 16;

    public ChunkCacheReader(String serverKey, ResourceKey<Level> dimension,
                            HolderLookup.RegistryLookup<Block> blockLookup) {
        this.serverKey = serverKey;
        this.dimension = dimension;
        this.blockLookup = blockLookup;
    }

    /** Resolves the block state at {@code (worldX, worldY, worldZ)}, or null if the chunk/section isn't cached. */
    public BlockState resolve(int worldX, int worldY, int worldZ) {
        int chunkX = worldX >> 4;
        int chunkZ = worldZ >> 4;

        Optional<ChunkCacheIndex.ChunkMetadata> metadataBox = metadataFor(chunkX, chunkZ);
        if (metadataBox.isEmpty()) {
            return null;
        }
        ChunkCacheIndex.ChunkMetadata metadata = metadataBox.get();

        // The shift floors, so worldY -1 is section -1, which is index 3 when minSectionY is -4.
        // Heights outside the stored stack return null.
        int sectionIndex = (worldY >> 4) - metadata.minSectionY();
        if (sectionIndex < 0 || sectionIndex >= metadata.sectionHashes().size()) {
            return null;
        }

        Optional<ChunkSectionCodec.DecodedSection> decodedBox = section(metadata.sectionHashes().get(sectionIndex));
        if (decodedBox.isEmpty()) {
            return null;
        }

        // Masking gives 0..15 for negative coordinates too: worldX -1 is local 15 in chunk -1.
        int localX = worldX & 0xF;
        int localY = worldY & 0xF;
        int localZ = worldZ & 0xF;
        return decodedBox.get().resolveState(blockLookup, localX, localY, localZ);
    }

    private Optional<ChunkSectionCodec.DecodedSection> section(String hash) {
        // The size is checked before insertion, so the map may exceed the limit until a later
        // lookup clears it. A clear drops every entry, including ones in active use.
        if (sectionCache.size() > MAX_CACHED_SECTIONS) {
            // Crude but sufficient: a full clear only happens once capacity is
            // exceeded, and cleared sections are simply decoded again.
            sectionCache.clear();
        }
        // Prefer a temp selection's in-memory blob over the on-disk store.
        return sectionCache.computeIfAbsent(hash, h -> {
            // An in-memory temp blob shadows the on-disk blob with the same hash.
            byte[] compressed = TempSelectionCache.blob(h);
            if (compressed == null) {
                compressed = SectionBlobStore.read(serverKey, h);
            }
            return compressed == null
                    ? Optional.empty()
                    : Optional.of(ChunkSectionCodec.decompressAndDecode(compressed));
        });
    }

    private Optional<ChunkCacheIndex.ChunkMetadata> metadataFor(int chunkX, int chunkZ) {
        return chunkMetadataCache.computeIfAbsent(packChunk(chunkX, chunkZ), key -> {
            // Temp selection metadata takes priority over the on-disk record, and a null from both
            // is cached as empty.
            ChunkCacheIndex.ChunkMetadata temp = TempSelectionCache.metadata(
                    serverKey, dimension, chunkX, chunkZ);
            return Optional.ofNullable(temp != null
                    ? temp
                    : ChunkCacheIndex.read(serverKey, dimension, new ChunkPos(chunkX, chunkZ)));
        });
    }

    /**
     * Finds the top-most non-air block state in the column at
     * {@code (worldX, worldZ)} between {@code minY}/{@code maxY} (inclusive)
     * — a plain column scan from the top down. Returns null if the chunk
     * isn't cached or nothing non-air exists in the column within range.
     */
    public BlockState resolveTopNonAir(int worldX, int worldZ, int minY, int maxY) {
        int chunkX = worldX >> 4;
        int chunkZ = worldZ >> 4;
        Optional<ChunkCacheIndex.ChunkMetadata> metadataBox = metadataFor(chunkX, chunkZ);
        if (metadataBox.isEmpty()) {
            return null;
        }
        return resolveTopNonAir(metadataBox.get(), worldX, worldZ, minY, maxY);
    }

    /**
     * Fills {@code out} (index {@code localZ * 16 + localX}) with the top-most
     * non-air state for every column in the chunk described by
     * {@code metadata}, stopping early once every column is resolved. Entries
     * that are already non-null are left untouched. Avoids 256 independent
     * column walks when a caller already holds the chunk's metadata.
     */
    public void resolveTopNonAirColumns(ChunkCacheIndex.ChunkMetadata metadata, int minY, int maxY,
                                         BlockState[] out) {
        // Clamps the walk to sections that exist and overlap [minY, maxY]. With minSectionY -4, 24
        // hashes and maxY 319, top is 23; minY -64 gives bottom 0. If the range misses the stack
        // entirely, top is below bottom and nothing is read.
        int topSection = Math.min((maxY >> 4) - metadata.minSectionY(), metadata.sectionHashes().size() - 1);
        int bottomSection = Math.max((minY >> 4) - metadata.minSectionY(), 0);

        // Counts down as columns resolve, so the outer loop can stop once all are filled.
        int remaining = out.length;
        for (int sectionIndex = topSection; sectionIndex >= bottomSection && remaining > 0; sectionIndex--) {
            Optional<ChunkSectionCodec.DecodedSection> decodedBox =
                    section(metadata.sectionHashes().get(sectionIndex));
            if (decodedBox.isEmpty() || decodedBox.get().isUniformAir()) {
                // Section is all air (or not cached at all) — nothing to find
                // here, keep walking down.
                continue;
            }
            ChunkSectionCodec.DecodedSection section = decodedBox.get();

            int sectionWorldBaseY = (metadata.minSectionY() + sectionIndex) << 4;
            // Limits the scan to the part of [minY, maxY] inside this section. A section fully
            // inside the range scans local 15 down to 0.
            int localYTop = Math.min(15, maxY - sectionWorldBaseY);
            int localYBottom = Math.max(0, minY - sectionWorldBaseY);

            for (int column = 0; column < out.length; column++) {
                if (out[column] != null) {
                    continue; // already resolved by a higher section
                }
                // Column layout matches ChunkTile.colorsArgb: index = localZ * 16 + localX.
                int localX = column % COLUMNS_PER_CHUNK_EDGE;
                int localZ = column / COLUMNS_PER_CHUNK_EDGE;
                for (int localY = localYTop; localY >= localYBottom; localY--) {
                    BlockState state = section.resolveState(blockLookup, localX, localY, localZ);
                    // A null state is skipped like air, and the scan continues downward.
                    if (state != null && !state.isAir()) {
                        out[column] = state;
                        remaining--;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same as {@link #resolveTopNonAir(int, int, int, int)} but takes the
     * chunk's metadata directly instead of looking it up by chunk
     * coordinates.
     */
    public BlockState resolveTopNonAir(ChunkCacheIndex.ChunkMetadata metadata, int worldX, int worldZ, int minY, int maxY) {
        int localX = worldX & 0xF;
        int localZ = worldZ & 0xF;

        int topSection = Math.min((maxY >> 4) - metadata.minSectionY(), metadata.sectionHashes().size() - 1);
        int bottomSection = Math.max((minY >> 4) - metadata.minSectionY(), 0);

        // The walk runs top-down, so the first non-air hit is the highest one in range.
        for (int sectionIndex = topSection; sectionIndex >= bottomSection; sectionIndex--) {
            Optional<ChunkSectionCodec.DecodedSection> decodedBox =
                    section(metadata.sectionHashes().get(sectionIndex));
            if (decodedBox.isEmpty() || decodedBox.get().isUniformAir()) {
                continue;
            }
            ChunkSectionCodec.DecodedSection section = decodedBox.get();

            int sectionWorldBaseY = (metadata.minSectionY() + sectionIndex) << 4;
            int localYTop = Math.min(15, maxY - sectionWorldBaseY);
            int localYBottom = Math.max(0, minY - sectionWorldBaseY);

            for (int localY = localYTop; localY >= localYBottom; localY--) {
                var state = section.resolveState(blockLookup, localX, localY, localZ);
                if (state != null && !state.isAir()) {
                    return state;
                }
            }
        }
        return null;
    }

    private static long packChunk(int chunkX, int chunkZ) {
        // Masking z stops a negative z from sign-extending over the x half. For example, (1, -1)
        // packs to 0x00000001_FFFFFFFF rather than to -1.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
