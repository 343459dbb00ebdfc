/*
 * Gives the cache screen its admin operations over the per-server chunk cache on disk. It lists
 * each server directory with its usage and budget, sets or clears a server's budget override, and
 * wipes a server's cache directory. Usage is the section-blob byte total that ChunkCacheEviction
 * also checks the budget against. Wiping bumps the coverage generation, so cached coverage results
 * are recomputed.
 */
package com.oblatro.archetect.client.cache;

import com.oblatro.archetect.ArchetectPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ChunkCacheAdmin {
    private ChunkCacheAdmin() {}

    /**
     * usageBytes counts stored section blobs only. budgetMb is the effective budget, override or
     * default. Eviction reads it as decimal megabytes, so 512 means 512,000,000 bytes. hasOverride
     * is true only when an explicit per-server value exists.
     */
    public record ServerUsage(String serverKey, long usageBytes, int budgetMb, boolean hasOverride) {}

    // Lists every server directory that has cache contents, with its current on-disk usage and
    // budget. The serverKey is recovered from one of its chunkmeta files rather than reversed
    // from the sanitized directory name.
    public static List<ServerUsage> listServers() {
        List<ServerUsage> result = new ArrayList<>();
        for (Path serverDir : ChunkCacheIndex.listServerDirectories()) {
            String serverKey = resolveServerKey(serverDir);
            if (serverKey == null) {
                // a server directory with no readable chunkmeta file - skip it
                continue;
            }
            long usageBytes = ChunkCacheEviction.totalStoreBytes(serverKey);
            Integer override = ServerCacheBudgets.explicitOverrideFor(serverKey);
            int budgetMb = ServerCacheBudgets.budgetMbFor(serverKey);
            result.add(new ServerUsage(serverKey, usageBytes, budgetMb, override != null));
        }
        return result;
    }

    /**
     * Takes the first .chunkmeta file in walk order. If that file cannot be read, readAny's empty
     * result and any walk IOException both give null, which makes the caller skip the directory.
     */
    private static String resolveServerKey(Path serverDir) {
        try (var walk = Files.walk(serverDir)) {
            return walk
                    .filter(p -> p.getFileName().toString().endsWith(".chunkmeta"))
                    .findFirst()
                    .map(ChunkCacheIndex::readAny)
                    .map(ChunkCacheIndex.ChunkMetadata::serverKey)
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    public static void setBudgetMb(String serverKey, int megabytes) {
        ServerCacheBudgets.setBudgetMbFor(serverKey, megabytes);
    }

    public static void clearOverride(String serverKey) {
        ServerCacheBudgets.clearOverrideFor(serverKey);
    }

    // Deletes everything under this server's cache directory, deepest paths first so each
    // directory is already empty when it is removed.
    public static void clearServerCache(String serverKey) {
        Path serverRoot = ArchetectPaths.cacheDir().resolve("servers").resolve(ServerIdentity.sanitizeForPath(serverKey));
        // A server with no cache directory returns before the generation bump, since nothing
        // changed.
        if (!Files.isDirectory(serverRoot)) {
            return;
        }
        try (var walk = Files.walk(serverRoot)) {
            // A failed delete is logged and the walk goes on, so a directory whose child could not
            // be removed stays behind.
            walk.sorted(java.util.Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException e) {
                            com.oblatro.archetect.Archetect.LOGGER.warn(
                                    "[ChunkCacheAdmin] failed to delete {} while clearing {}'s cache",
                                    p,
                                    serverKey,
                                    e
                            );
                        }
                    });
        } catch (IOException e) {
            com.oblatro.archetect.Archetect.LOGGER.warn(
                    "[ChunkCacheAdmin] failed to walk {} while clearing {}'s cache",
                    serverRoot,
                    serverKey,
                    e
            );
        }
        // Bumped even after logged failures, because some files may already be gone.
        ChunkCacheCoverage.invalidate();
    }
}
