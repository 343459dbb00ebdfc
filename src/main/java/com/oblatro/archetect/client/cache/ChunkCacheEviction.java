package com.oblatro.archetect.client.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

// Enforces a server's storage budget (ServerCacheBudgets) by deleting chunk files,
// oldest-first and skipping exempt ones, then sweeping the section blobs they
// orphaned, until the server's stored section blobs are no longer over budget.
final class ChunkCacheEviction {
    // upper bound on eviction passes per run
    private static final int MAX_ITERATIONS = 20;

    // fraction of the budget at which usage counts as near the limit
    private static final double WARNING_THRESHOLD = 0.90;

    private ChunkCacheEviction() {
    }

    record BudgetResult(String serverKey, long bytesAtStart, long budgetBytes) {
        boolean atOrOverWarningThreshold() {
            // A budget of 500,000,000 bytes warns from 450,000,000 bytes. A zero budget never
            // warns, and the check uses usage before eviction.
            return budgetBytes > 0 && bytesAtStart >= budgetBytes * WARNING_THRESHOLD;
        }
    }

    // Re-measures the server's usage from disk on each pass and deletes a batch of the oldest
    // eligible chunks until the budget is met, no eligible chunks remain, or MAX_ITERATIONS
    // passes have run. Exempt chunks count toward usage but are never deleted.
    static BudgetResult enforceBudget(String serverKey) {
        // Budgets are in decimal megabytes (1 MB = 1,000,000 bytes), multiplied as long. For
        // example, 500 MB becomes 500,000,000 bytes.
        long budgetBytes = ServerCacheBudgets.budgetMbFor(serverKey) * 1_000_000L;
        long bytesAtStart = totalStoreBytes(serverKey);
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            // the first pass reuses the measurement taken above
            long storeBytes = iteration == 0 ? bytesAtStart : totalStoreBytes(serverKey);
            if (storeBytes <= budgetBytes) {
                break;
            }
            // Each pass walks the disk again to find and sort candidates, which is why deletions
            // are batched.
            List<EligibleChunk> eligible = collectEligibleOldestFirst(serverKey);
            if (eligible.isEmpty()) {
                com.oblatro.archetect.Archetect.LOGGER.warn(
                    "[ChunkCacheEviction] {} is {} bytes, over the {} byte budget, but every remaining chunk is exempt (recently saved) - nothing left to evict",
                    serverKey,
                    storeBytes,
                    budgetBytes
                );
                break;
            }
            // delete a quarter of what's eligible per pass (at least one chunk) to keep the
            // number of full directory walks down
            int batchSize = Math.max(1, eligible.size() / 4);
            for (int i = 0; i < batchSize && i < eligible.size(); i++) {
                EligibleChunk chunk = eligible.get(i);
                try {
                    // Only a file that was actually removed bumps the coverage generation; a file
                    // already gone leaves it unchanged.
                    if (Files.deleteIfExists(chunk.file())) {
                        ChunkCacheCoverage.invalidate();
                    }
                } catch (IOException e) {
                    com.oblatro.archetect.Archetect.LOGGER.warn("[ChunkCacheEviction] failed to evict {}", chunk.file(), e);
                }
            }
            // deleting a chunk file orphans its section blobs - sweep them now so the next
            // budget check sees the reclaimed space
            ChunkCacheGc.runOnce(serverKey);
            if (iteration == MAX_ITERATIONS - 1) {
                com.oblatro.archetect.Archetect.LOGGER.warn(
                        "[ChunkCacheEviction] {} still over budget after {} eviction passes - giving up for this run, will retry next launch",
                        serverKey,
                        MAX_ITERATIONS
                );
            }
        }
        // bytesAtStart is the usage before any eviction in this run, not the usage after it.
        return new BudgetResult(serverKey, bytesAtStart, budgetBytes);
    }

    // The bytes of the server's stored section blobs, the one figure the budget is checked against
    // and the cache screen shows. Chunk records are left out: a few hundred bytes each, they are
    // small beside the blobs they name. Also called on the client thread for the cache screen, so
    // a listing error is logged and reads as 0 (nothing to evict) rather than thrown.
    static long totalStoreBytes(String serverKey) {
        try {
            long total = 0;
            for (SectionBlobStore.StoredBlob blob : SectionBlobStore.listAll(serverKey)) {
                total += blob.sizeBytes();
            }
            return total;
        } catch (UncheckedIOException e) {
            com.oblatro.archetect.Archetect.LOGGER.warn("[ChunkCacheEviction] failed to measure {}'s section blobs", serverKey, e);
            return 0;
        }
    }

    // Every chunk record of the server that may be deleted, oldest timestamp first. Records of
    // chunks a saved region touches (SavedRegions.isExempt) are left out, so a region the player
    // saved can still be saved again from the cache. A record that cannot be read is junk that
    // reads as uncached anyway, so it sorts first; a file whose name is not a chunk position is
    // not one of ours and is left alone. A listing error is logged and gives an empty list.
    static List<EligibleChunk> collectEligibleOldestFirst(String serverKey) {
        List<EligibleChunk> eligible = new ArrayList<>();
        try {
            for (Path file : ChunkCacheIndex.listChunkFilesForServer(serverKey)) {
                ChunkPos pos;
                try {
                    pos = ChunkCacheIndex.chunkPosOf(file);
                } catch (RuntimeException e) {
                    continue;
                }
                ChunkCacheIndex.ChunkMetadata metadata = ChunkCacheIndex.readAny(file);
                if (metadata == null) {
                    eligible.add(new EligibleChunk(file, Long.MIN_VALUE));
                } else if (!SavedRegions.isExempt(serverKey, metadata.dimensionKey(), pos)) {
                    eligible.add(new EligibleChunk(file, metadata.timestampMillis()));
                }
            }
        } catch (UncheckedIOException e) {
            com.oblatro.archetect.Archetect.LOGGER.warn("[ChunkCacheEviction] failed to list {}'s chunk files", serverKey, e);
        }
        eligible.sort(Comparator.comparingLong(EligibleChunk::timestampMillis));
        return eligible;
    }

    // one deletable chunk record, with the timestamp it is ordered by
    record EligibleChunk(Path file, long timestampMillis) {
    }
}
