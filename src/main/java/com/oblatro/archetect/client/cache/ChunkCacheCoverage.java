package com.oblatro.archetect.client.cache;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Reports which chunks in a rectangle are available from the live world, from in-memory selection
 * data or from the on-disk cache.
 */
public final class ChunkCacheCoverage {
    /**
     * Caps only the list of missing positions; missingCount still counts every missing chunk.
     */
    private static final int MAX_SAMPLE = 20;
    // Selections larger than this are reported as "too large to check" instead of being
    // scanned chunk by chunk.
    private static final long MAX_CHUNKS_TO_SCAN = 50_000L;

    private static final java.util.concurrent.atomic.AtomicInteger GENERATION =
            new java.util.concurrent.atomic.AtomicInteger();

    private ChunkCacheCoverage() {
    }

    // Bumped whenever cached state changes in a way that can affect coveredSince() results,
    // so callers that cache query results can tell when they have gone stale.
    public static int generation() {
        return GENERATION.get();
    }

    static void invalidate() {
        GENERATION.incrementAndGet();
    }

    public record Result(
            int cachedCount,
            int missingCount,
            long oldestMillis,
            long newestMillis,
            List<ChunkPos> missingSample,
            boolean tooLargeToCheck
    ) {
        public boolean hasCachedChunks() {
            return cachedCount > 0;
        }
    }

    @FunctionalInterface
    public interface LiveChunkChecker {
        boolean isLoaded(int chunkX, int chunkZ);
    }

    public static Result query(
            String serverKey,
            ResourceKey<Level> dimensionKey,
            int minChunkX,
            int minChunkZ,
            int maxChunkX,
            int maxChunkZ
    ) {
        return query(serverKey, dimensionKey, minChunkX, minChunkZ, maxChunkX, maxChunkZ, null);
    }

    // liveCheck, if provided, makes every chunk it reports as loaded count as covered without
    // any cache lookup.
    public static Result query(
            String serverKey,
            ResourceKey<Level> dimensionKey,
            int minChunkX,
            int minChunkZ,
            int maxChunkX,
            int maxChunkZ,
            LiveChunkChecker liveCheck
    ) {
        // Bounds are inclusive: 0..9 on both axes gives 10 * 10 = 100 chunks. The product is taken
        // in long so large selections compare correctly against the limit.
        long totalChunks = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        if (totalChunks > MAX_CHUNKS_TO_SCAN) {
            // Zero counts here do not mean an empty area, so tooLargeToCheck has to be read first.
            return new Result(0, 0, 0, 0, List.of(), true);
        }
        int cached = 0;
        int missing = 0;
        long oldest = Long.MAX_VALUE;
        long newest = Long.MIN_VALUE;
        List<ChunkPos> missingSample = new ArrayList<>();
        // Z is the outer loop, so missingSample holds the first missing chunks in row order along
        // X.
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                long timestampMillis = coveredSince(serverKey, dimensionKey, chunkX, chunkZ, liveCheck);
                if (timestampMillis < 0) {
                    missing++;
                    if (missingSample.size() < MAX_SAMPLE) {
                        missingSample.add(new ChunkPos(chunkX, chunkZ));
                    }
                } else {
                    cached++;
                    oldest = Math.min(oldest, timestampMillis);
                    newest = Math.max(newest, timestampMillis);
                }
            }
        }
        // Replaces the MAX/MIN sentinels with 0 when nothing is cached; hasCachedChunks tells the
        // two cases apart.
        if (cached == 0) {
            oldest = 0;
            newest = 0;
        }
        return new Result(cached, missing, oldest, newest, missingSample, false);
    }

    // Returns the unix-millis timestamp a chunk was covered at, or -1 if it isn't cached at all.
    // A chunk that liveCheck reports as loaded counts as covered at the current time.
    public static long coveredSince(
            String serverKey,
            ResourceKey<Level> dimensionKey,
            int chunkX,
            int chunkZ,
            LiveChunkChecker liveCheck
    ) {
        if (liveCheck != null && liveCheck.isLoaded(chunkX, chunkZ)) {
            return System.currentTimeMillis();
        }
        // In-memory selection data is checked ahead of the on-disk cache.
        long inMemoryTimestamp = TempSelectionCache.coveredSince(serverKey, dimensionKey, chunkX, chunkZ);
        if (inMemoryTimestamp >= 0) {
            return inMemoryTimestamp;
        }
        ChunkCacheIndex.ChunkMetadata metadata = ChunkCacheIndex.read(
                serverKey,
                dimensionKey,
                new ChunkPos(chunkX, chunkZ)
        );
        if (metadata == null) {
            return -1;
        }
        return metadata.timestampMillis();
    }

    public static boolean isCovered(
            String serverKey,
            ResourceKey<Level> dimensionKey,
            int chunkX,
            int chunkZ,
            LiveChunkChecker liveCheck
    ) {
        return coveredSince(serverKey, dimensionKey, chunkX, chunkZ, liveCheck) >= 0;
    }
}
