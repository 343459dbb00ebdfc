package com.oblatro.archetect.client;

import com.oblatro.archetect.client.cache.ChunkCacheCoverage;
import com.oblatro.archetect.client.cache.ServerIdentity;
import com.oblatro.archetect.client.cache.TempSelectionCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Draws the selection outline each client tick, plus per-chunk coverage boxes for the part of the
 * selection near the player. All state is static and only touched from the client tick.
 */
final class SelectionOutlineRenderer {

    private SelectionOutlineRenderer() {
    }

    private static final GizmoStyle COVERED_STYLE = GizmoStyle.stroke(0xFF00E5A0);
    private static final GizmoStyle UNCOVERED_STYLE = GizmoStyle.strokeAndFill(0xFFFF4040, 5.0f, 0x40FF4040);
    /// Whole-selection outline when coverage of the range is unknown.
    private static final GizmoStyle WHOLE_SELECTION_UNKNOWN_STYLE = GizmoStyle.stroke(0xFFAAAAAA);
    /// Whole-selection outline when the cache has missing chunks inside the range.
    private static final GizmoStyle WHOLE_SELECTION_GAPS_STYLE = GizmoStyle.stroke(0xFFFF4040, 5.0f);

    /// Chebyshev rings around the player for per-chunk detail.
    private static final int MAX_WINDOW_RADIUS_CHUNKS = 48;
    /**
     * The per-chunk re-check runs every 10 ticks on at most 64 uncovered chunks. At a radius of
     * 48, a window can hold 97 x 97 = 9409 chunks, so one pass over a fully uncovered window spans
     * many intervals.
     */
    private static final int RECHECK_INTERVAL_TICKS = 10;
    private static final int RECHECKS_PER_SWEEP = 64;
    /// Interval for re-checking whole-selection coverage while it has gaps.
    private static final int AGGREGATE_RECHECK_INTERVAL_TICKS = 60;

    private static int trackedMinChunkX;
    private static int trackedMinChunkZ;
    private static int trackedMaxChunkX;
    private static int trackedMaxChunkZ;
    private static boolean hasTrackedWindow;

    private static final Map<ChunkPos, Boolean> chunkCoverage = new HashMap<>();
    private static int ticksUntilRecheck;
    private static int recheckCursor;
    /**
     * Seeded with the current generation so the first tick is not treated as a cache change.
     */
    private static int coverageGeneration = ChunkCacheCoverage.generation();

    private static String trackedServerKey;
    private static ResourceKey<Level> trackedDimension;

    private static int aggregateMinChunkX;
    private static int aggregateMinChunkZ;
    private static int aggregateMaxChunkX;
    private static int aggregateMaxChunkZ;
    private static boolean hasAggregate;
    /// The server and dimension the aggregate was queried in.
    private static String aggregateServerKey;
    private static ResourceKey<Level> aggregateDimension;
    /// `null` when the range exceeds [ChunkCacheCoverage]'s query cap — draw
    /// the neutral outline rather than claiming certainty we don't have.
    private static Boolean aggregateHasGaps;
    /// A cache flush landed since the last query — re-check even if the player
    /// hasn't moved.
    private static boolean aggregateInvalidated;
    private static int ticksUntilAggregateRecheck;
    /// Missing-chunk sample from the last full query, re-validated on each
    /// interval before falling back to a full query.
    private static List<ChunkPos> aggregateGapSamples = List.of();

    static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(SelectionOutlineRenderer::onClientTick);
    }

    /**
     * Each tick this arms or disarms the prefetch worker, refreshes whole-selection and per-chunk
     * coverage, and emits gizmos. With no visible selection or no first point, everything is
     * dropped.
     */
    private static void onClientTick(Minecraft mc) {
        if (!SchematicSelection.visible()) {
            resetTrackedWindow();
            TempSelectionCache.disarm();
            return;
        }
        BlockPos point1 = SchematicSelection.point1();
        if (point1 == null) {
            resetTrackedWindow();
            TempSelectionCache.disarm();
            return;
        }
        BlockPos point2 = SchematicSelection.point2();
        // With only the first point set, the selection is that single block.
        BlockPos min = point2 == null ? point1 : SchematicSelection.min();
        BlockPos max = point2 == null ? point1 : SchematicSelection.max();

        // While paused, skip the sweep and only refresh coverage when something changed.
        boolean paused = mc.isPaused();
        // The arithmetic shift floors block coordinates to chunk coordinates, negatives included:
        // -1 >> 4 is -1 and -17 >> 4 is -2.
        boolean selectionMoved = !hasAggregate
                || min.getX() >> 4 != aggregateMinChunkX || min.getZ() >> 4 != aggregateMinChunkZ
                || max.getX() >> 4 != aggregateMaxChunkX || max.getZ() >> 4 != aggregateMaxChunkZ;
        boolean coverageStale = ChunkCacheCoverage.generation() != coverageGeneration;

        // Arm the prefetch worker for the selection's chunk range.
        ClientLevel level = mc.level;
        // A key is only fetched when both level and player exist; updateWindow depends on both
        // being non-null.
        String serverKey = (level != null && mc.player != null) ? ServerIdentity.current() : null;
        if (serverKey != null) {
            TempSelectionCache.arm(serverKey, level.dimension(),
                    min.getX() >> 4, min.getZ() >> 4, max.getX() >> 4, max.getZ() >> 4);
            if (!paused) {
                TempSelectionCache.sweepLoadedChunks(mc);
            }
            // The aggregate is updated before updateWindow, so a generation change seen there sets
            // aggregateInvalidated and is re-queried on the next tick, even while paused.
            if (!paused || selectionMoved || coverageStale || aggregateInvalidated) {
                updateAggregateCoverage(serverKey, level, min, max);
            }
        } else {
            TempSelectionCache.disarm();
            hasAggregate = false;
            aggregateHasGaps = null;
        }

        // While paused and unchanged on the same server and dimension, the existing window and
        // per-chunk map are reused as-is, with no re-query.
        boolean freeze = paused && !selectionMoved && !coverageStale && hasTrackedWindow
                && level != null && serverKey != null && serverKey.equals(trackedServerKey)
                && level.dimension().equals(trackedDimension);
        boolean haveWindow = serverKey != null && (freeze || updateWindow(mc, level, serverKey, min, max));
        if (!haveWindow) {
            resetTrackedWindow();
        }

        // Only collect gizmos while the tick rate runs normally.
        if (level == null || level.tickRateManager().runsNormally()) {
            try (Gizmos.TemporaryCollection ignored = mc.collectPerTickGizmos()) {
                GizmoStyle outerStyle = aggregateHasGaps == null ? WHOLE_SELECTION_UNKNOWN_STYLE
                        : aggregateHasGaps ? WHOLE_SELECTION_GAPS_STYLE : COVERED_STYLE;
                // AABB max corners are exclusive, so +1 makes the box include the max block.
                Gizmos.cuboid(new AABB(
                        min.getX(), min.getY(), min.getZ(),
                        max.getX() + 1, max.getY() + 1, max.getZ() + 1
                ), outerStyle);
                if (haveWindow) {
                    renderChunkDetail(min, max);
                }
            }
        }
    }

    /// Maintains [#aggregateHasGaps]: is the *entire* selected range covered by
    /// cached data? Re-queried when the selection moves or the cache is
    /// invalidated, and on a slow timer while gaps remain. Between full
    /// queries, only the sampled gaps are re-validated.
    private static void updateAggregateCoverage(String serverKey, ClientLevel level, BlockPos min, BlockPos max) {
        int minCX = min.getX() >> 4;
        int minCZ = min.getZ() >> 4;
        int maxCX = max.getX() >> 4;
        int maxCZ = max.getZ() >> 4;
        boolean boundsChanged = !hasAggregate || minCX != aggregateMinChunkX || minCZ != aggregateMinChunkZ
                || maxCX != aggregateMaxChunkX || maxCZ != aggregateMaxChunkZ
                // Coverage in another server or dimension says nothing about this one.
                || !serverKey.equals(aggregateServerKey) || !level.dimension().equals(aggregateDimension);
        // Unknown (null) results are not retried here; they wait for the bounds to move or the
        // cache to be invalidated.
        if (!boundsChanged && !aggregateInvalidated && aggregateHasGaps != Boolean.TRUE) {
            return; // complete and nothing has changed — steady state is one compare
        }
        // A changed range bypasses the 60-tick timer. Invalidation sets the counter to 0, so the
        // pre-decrement falls through at once.
        if (!boundsChanged && (--ticksUntilAggregateRecheck) > 0) {
            return;
        }
        aggregateMinChunkX = minCX;
        aggregateMinChunkZ = minCZ;
        aggregateMaxChunkX = maxCX;
        aggregateMaxChunkZ = maxCZ;
        aggregateServerKey = serverKey;
        aggregateDimension = level.dimension();
        hasAggregate = true;
        aggregateInvalidated = false;
        ticksUntilAggregateRecheck = AGGREGATE_RECHECK_INTERVAL_TICKS;

        ResourceKey<Level> dimension = level.dimension();
        ChunkCacheCoverage.LiveChunkChecker liveCheck =
                (x, z) -> level.getChunkSource().getChunkNow(x, z) != null;

        // Cheap path: if any sampled gap is still missing, gaps remain and the full query is
        // skipped. An empty sample always falls through to the full query.
        if (!boundsChanged && anyGapSampleStillMissing(serverKey, dimension, liveCheck)) {
            aggregateHasGaps = true;
            return;
        }
        ChunkCacheCoverage.Result result =
                ChunkCacheCoverage.query(serverKey, dimension, minCX, minCZ, maxCX, maxCZ, liveCheck);
        aggregateHasGaps = result.tooLargeToCheck() ? null : result.missingCount() > 0;
        aggregateGapSamples = result.missingSample();
    }

    /// Returns whether any chunk from the last query's missing-chunk sample is
    /// still uncovered.
    private static boolean anyGapSampleStillMissing(
            String serverKey, ResourceKey<Level> dimension, ChunkCacheCoverage.LiveChunkChecker liveCheck) {
        for (ChunkPos pos : aggregateGapSamples) {
            if (!ChunkCacheCoverage.isCovered(serverKey, dimension, pos.x(), pos.z(), liveCheck)) {
                return true;
            }
        }
        return false;
    }

    /// Re-clamps the detail window to the player's current ring; returns
    /// `false` when that ring doesn't overlap the selection (detail is
    /// skipped — the aggregate outline still draws).
    private static boolean updateWindow(Minecraft mc, ClientLevel level, String serverKey, BlockPos min, BlockPos max) {
        // The radius is capped by both 48 and the player's render distance; at render distance 12
        // the window is at most 25 x 25 chunks.
        int radius = Math.min(MAX_WINDOW_RADIUS_CHUNKS, mc.options.renderDistance().get());
        ChunkPos playerChunk = mc.player.chunkPosition();
        int windowMinChunkX = Math.max(min.getX() >> 4, playerChunk.x() - radius);
        int windowMinChunkZ = Math.max(min.getZ() >> 4, playerChunk.z() - radius);
        int windowMaxChunkX = Math.min(max.getX() >> 4, playerChunk.x() + radius);
        int windowMaxChunkZ = Math.min(max.getZ() >> 4, playerChunk.z() + radius);
        // The player's ring does not intersect the selection's chunk range.
        if (windowMinChunkX > windowMaxChunkX || windowMinChunkZ > windowMaxChunkZ) {
            return false;
        }

        // Map keys are bare chunk positions, so cached results cannot carry across servers or
        // dimensions.
        if (!serverKey.equals(trackedServerKey) || !level.dimension().equals(trackedDimension)) {
            trackedServerKey = serverKey;
            trackedDimension = level.dimension();
            resetTrackedWindow();
        }

        // The cache changed: drop per-chunk results and force an aggregate re-query.
        int generation = ChunkCacheCoverage.generation();
        if (generation != coverageGeneration) {
            coverageGeneration = generation;
            // This also clears hasTrackedWindow, so the window below is always rebuilt from
            // scratch.
            resetTrackedWindow();
            aggregateHasGaps = null;
            aggregateInvalidated = true;
            ticksUntilAggregateRecheck = 0;
        }

        boolean windowChanged = !hasTrackedWindow
                || windowMinChunkX != trackedMinChunkX || windowMinChunkZ != trackedMinChunkZ
                || windowMaxChunkX != trackedMaxChunkX || windowMaxChunkZ != trackedMaxChunkZ;
        if (windowChanged) {
            trackedMinChunkX = windowMinChunkX;
            trackedMinChunkZ = windowMinChunkZ;
            trackedMaxChunkX = windowMaxChunkX;
            trackedMaxChunkZ = windowMaxChunkZ;
            hasTrackedWindow = true;
            rebuildCoverage(serverKey, level, windowMinChunkX, windowMinChunkZ, windowMaxChunkX, windowMaxChunkZ);
        }

        // Reset sets the counter to 10, so the first re-check lands 10 ticks after any rebuild.
        if ((--ticksUntilRecheck) <= 0) {
            recheckUncoveredChunks(serverKey, level);
        }
        return true;
    }

    /**
     * Clearing the map plus the window flag forces a full re-query on the next updateWindow.
     */
    private static void resetTrackedWindow() {
        hasTrackedWindow = false;
        chunkCoverage.clear();
        ticksUntilRecheck = RECHECK_INTERVAL_TICKS;
        recheckCursor = 0;
    }

    private static void rebuildCoverage(
            String serverKey, ClientLevel level, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ
    ) {
        ResourceKey<Level> dimension = level.dimension();
        ChunkCacheCoverage.LiveChunkChecker liveCheck =
                (x, z) -> level.getChunkSource().getChunkNow(x, z) != null;
        // Entries outside the new window are dropped first, so the map only ever holds window
        // chunks.
        chunkCoverage.keySet().removeIf(chunk -> chunk.x() < minChunkX || chunk.x() > maxChunkX
                || chunk.z() < minChunkZ || chunk.z() > maxChunkZ);
        for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
            for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                ChunkPos pos = new ChunkPos(cx, cz);
                // Keep prior results when the window slides; only new chunks are queried.
                if (!chunkCoverage.containsKey(pos)) {
                    chunkCoverage.put(pos, ChunkCacheCoverage.isCovered(serverKey, dimension, cx, cz, liveCheck));
                }
            }
        }
    }

    /// Round-robin re-checks a bounded batch of uncovered chunks in a stable
    /// order, so chunks whose data has landed get credited without re-scanning
    /// the whole window every interval.
    private static void recheckUncoveredChunks(String serverKey, ClientLevel level) {
        ticksUntilRecheck = RECHECK_INTERVAL_TICKS;
        ResourceKey<Level> dimension = level.dimension();
        ChunkCacheCoverage.LiveChunkChecker liveCheck =
                (x, z) -> level.getChunkSource().getChunkNow(x, z) != null;

        List<ChunkPos> uncovered = new ArrayList<>();
        for (Map.Entry<ChunkPos, Boolean> entry : chunkCoverage.entrySet()) {
            if (!entry.getValue()) {
                uncovered.add(entry.getKey());
            }
        }
        if (uncovered.isEmpty()) {
            recheckCursor = 0;
            return;
        }
        // HashMap order is unstable, so the cursor only means something against this sorted order.
        // The list shrinks as chunks are credited, hence the modulo on its size.
        uncovered.sort(Comparator.comparingLong(ChunkPos::pack));

        int checks = Math.min(RECHECKS_PER_SWEEP, uncovered.size());
        for (int i = 0; i < checks; i++) {
            // Example: with 100 uncovered and cursor 64, indices 64..99 then 0..27 are checked and
            // the cursor becomes 28.
            ChunkPos pos = uncovered.get(Math.floorMod(recheckCursor + i, uncovered.size()));
            if (ChunkCacheCoverage.isCovered(serverKey, dimension, pos.x(), pos.z(), liveCheck)) {
                chunkCoverage.put(pos, true);
            }
        }
        recheckCursor = Math.floorMod(recheckCursor + checks, uncovered.size());
    }

    private static void renderChunkDetail(BlockPos min, BlockPos max) {
        for (Map.Entry<ChunkPos, Boolean> entry : chunkCoverage.entrySet()) {
            ChunkPos pos = entry.getKey();
            // A chunk spans blocks [16x, 16x + 16); each box is clipped to the selection's block
            // bounds.
            double x0 = Math.max(pos.x() * 16, min.getX());
            double x1 = Math.min(pos.x() * 16 + 16, max.getX() + 1);
            double z0 = Math.max(pos.z() * 16, min.getZ());
            double z1 = Math.min(pos.z() * 16 + 16, max.getZ() + 1);
            if (x0 >= x1 || z0 >= z1) {
                continue; // partial edge chunk outside the selection
            }
            // Boxes span the selection's full height, not the chunk's.
            AABB box = new AABB(x0, min.getY(), z0, x1, max.getY() + 1, z1);
            Gizmos.cuboid(box, entry.getValue() ? COVERED_STYLE : UNCOVERED_STYLE);
        }
    }
}
