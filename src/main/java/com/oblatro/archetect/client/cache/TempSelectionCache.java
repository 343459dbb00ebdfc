package com.oblatro.archetect.client.cache;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.schematic.SchematicLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * The selection tool's region, held in memory so it can be read back by chunk
 * coordinate.
 *
 * <p>As chunks of the selection are loaded or unloaded on the client, their sections
 * are encoded with {@link ChunkSectionCodec}, compressed and held keyed by chunk, with
 * identical section blobs stored once. Total held compressed bytes are capped at
 * {@link #BUDGET_BYTES}.
 *
 * <p><b>Scope.</b> One region at a time: server key + dimension + chunk-aligned bounds.
 * Re-arming within the same world keeps what still lies inside the new bounds;
 * disarming drops everything.
 *
 * <p><b>Threading.</b> Chunks are offered on the client thread, where their sections
 * are snapshotted; encoding, hashing and compression run on {@link SchematicLoader}'s
 * executor, and the result is installed back on the client thread. A per-tick snapshot
 * cap plus an in-flight cap keep the executor from being swamped.
 */
public final class TempSelectionCache {

    /** Hard cap on held COMPRESSED bytes per selection. */
    private static final long BUDGET_BYTES = 128L * 1024 * 1024;

    /** Snapshot jobs started per client tick. */
    private static final int SNAPSHOTS_PER_TICK = 4;
    /** Chunks awaiting encode/install beyond this are skipped. */
    private static final int MAX_PENDING_INSTALLS = 16;

    /** An unload may only replace a held capture at least this old. */
    private static final long UNLOAD_REPLACE_DEBOUNCE_MILLIS = 5_000L;

    /**
     * Bounds are inclusive at both ends, in chunk coordinates.
     */
    private record Scope(String serverKey, ResourceKey<Level> dimension,
                         int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        boolean contains(int cx, int cz) {
            return cx >= minChunkX && cx <= maxChunkX && cz >= minChunkZ && cz <= maxChunkZ;
        }
    }

    /**
     * refCount is the number of chunk references across all held chunks; a blob is removed once it
     * reaches zero.
     */
    private static final class Blob {
        private final String hash;
        private final byte[] compressed;
        private int refCount;

        Blob(String hash, byte[] compressed) {
            this.hash = hash;
            this.compressed = compressed;
        }
    }

    /**
     * capturedAtMillis is the same timestamp as the metadata's; it is kept here for the unload
     * debounce and coverage reads.
     */
    private record Held(ChunkCacheIndex.ChunkMetadata metadata, long capturedAtMillis) {}

    /** A snapshot of what's held. */
    public record Status(boolean armed, boolean full, int heldChunks, long heldBytes, long budgetBytes) {}

    private static Scope scope;
    /** packed chunk pos -> that chunk's held capture. */
    private static final Map<Long, Held> chunks = new HashMap<>();
    /** Distinct compressed blobs by content hash - identical blobs are stored once and reference-counted. */
    private static final Map<String, Blob> blobs = new HashMap<>();
    private static long heldBytes;
    private static boolean full;

    private static int pendingInstalls;
    private static int snapshotsThisTick;
    private static int sweepCursor;
    /** Bumped on every arm/disarm; an in-flight snapshot whose epoch has lapsed is discarded. */
    private static int epoch;

    private TempSelectionCache() {}

    public static void arm(String serverKey, ResourceKey<Level> dimension,
                           int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        Scope wanted = new Scope(serverKey, dimension, minChunkX, minChunkZ, maxChunkX, maxChunkZ);
        // Record equality compares every field, so any change of bounds, dimension or server
        // counts as a new region.
        if (wanted.equals(scope)) return; // re-arm with the same region: nothing changes
        // Bump before changing the scope so any snapshot already in flight is discarded, even if
        // its chunk is still inside the new bounds.
        epoch++;
        boolean sameWorld = scope != null
                && scope.serverKey().equals(serverKey)
                && scope.dimension().equals(dimension);
        scope = wanted;
        // Same world: evict what fell outside and keep what overlaps. New world: nothing
        // held is valid for it.
        boolean removedAny = sameWorld ? dropChunksOutsideScope() : clearHeld();
        // A new region gets a fresh chance even if the old one filled the budget.
        full = false;
        if (removedAny) ChunkCacheCoverage.invalidate();
    }

    public static void disarm() {
        // Nothing armed and nothing held: leave the epoch alone.
        if (scope == null && chunks.isEmpty()) return;
        epoch++;
        scope = null;
        full = false;
        // Coverage depended on what was held; recompute it once anything is dropped.
        if (clearHeld()) ChunkCacheCoverage.invalidate();
    }

    public static void shutdown() {
        disarm();
    }

    public static Status status() {
        return new Status(scope != null, full, chunks.size(), heldBytes, BUDGET_BYTES);
    }

    // -- Capture side ----------------------------------------------------------------

    public static void onClientTick() {
        snapshotsThisTick = 0;
    }

    /**
     * Top-up sweep: offers selection chunks that are already loaded near the player,
     * sharing {@code snapshotsThisTick} with other offers so the per-tick cap holds
     * overall. A cursor remembers where the last tick stopped, so a large loaded area is
     * walked over consecutive ticks.
     */
    public static void sweepLoadedChunks(Minecraft client) {
        Scope active = scope;
        ClientLevel level = client.level;
        if (active == null || full || level == null || client.player == null
                || !client.isSameThread()) {
            return;
        }
        // Searches at least 8 chunks out even with a smaller render distance.
        int range = Math.max(8, client.options.renderDistance().get());
        ChunkPos center = client.player.chunkPosition();
        int minX = Math.max(active.minChunkX(), center.x() - range);
        int maxX = Math.min(active.maxChunkX(), center.x() + range);
        int minZ = Math.max(active.minChunkZ(), center.z() - range);
        int maxZ = Math.min(active.maxChunkZ(), center.z() + range);
        // The player is too far from the selection for any of it to be loaded nearby.
        if (minX > maxX || minZ > maxZ) return;
        int width = maxX - minX + 1;
        int total = width * (maxZ - minZ + 1);

        int scanned = 0;
        // Stops after one full pass or once the per-tick snapshot cap is spent. Chunks that are
        // rejected do not use up the cap.
        for (int i = 0; i < total && snapshotsThisTick < SNAPSHOTS_PER_TICK; i++) {
            // floorMod keeps a cursor left over from a differently sized window in range. With
            // total=25 and sweepCursor=23, i=4 gives index 2, which is x=minX+2%width,
            // z=minZ+2/width.
            int index = Math.floorMod(sweepCursor + i, total);
            LevelChunk chunk = level.getChunkSource().getChunkNow(
                    minX + index % width, minZ + index / width);
            if (chunk != null) offer(level, chunk, false);
            scanned++;
        }
        // Advances only by what was scanned, so the next tick resumes at the first chunk that was
        // not reached.
        sweepCursor = Math.floorMod(sweepCursor + scanned, total);
    }

    /**
     * Offers a chunk for capture, on the client thread. Cheap rejects (scope, dedupe,
     * caps) run here; the sections are snapshotted here, and encoding runs on the
     * executor.
     */
    static void offer(ClientLevel level, LevelChunk chunk, boolean unloading) {
        Scope active = scope;
        if (active == null || full) return;
        if (!Minecraft.getInstance().isSameThread()) return;
        if (!active.dimension().equals(level.dimension())) return;
        // current() is null outside a world, and equals(null) is false, so the chunk is rejected.
        if (!active.serverKey().equals(ServerIdentity.current())) return;
        ChunkPos pos = chunk.getPos();
        if (!active.contains(pos.x(), pos.z())) return;

        Held existing = chunks.get(pos.pack());
        // A held chunk captured 3 s ago is kept on unload. At 6 s it is captured again, so late
        // edits are picked up before the chunk leaves.
        if (existing != null && (!unloading
                || System.currentTimeMillis() - existing.capturedAtMillis() < UNLOAD_REPLACE_DEBOUNCE_MILLIS)) {
            // Already held: a non-unload offer is skipped, and an unload only replaces a
            // capture older than the debounce.
            return;
        }
        if (snapshotsThisTick >= SNAPSHOTS_PER_TICK || pendingInstalls >= MAX_PENDING_INSTALLS) {
            // Throttled, not failed: a later offer or sweep can pick the chunk up again.
            return;
        }

        // Snapshot on the client thread so the sections' current contents are captured.
        LevelChunkSection[] sections = chunk.getSections();
        List<ChunkSectionCodec.SectionSnapshot> snapshots = new ArrayList<>(sections.length);
        for (LevelChunkSection section : sections) {
            snapshots.add(ChunkSectionCodec.snapshot(section));
        }
        // Both counters rise only once a job is actually submitted. install() gives
        // pendingInstalls back.
        snapshotsThisTick++;
        pendingInstalls++;
        // Copied into locals so the executor task never reads the mutable static state.
        int submittedEpoch = epoch;
        int minSectionY = level.getMinSectionY();
        long timestamp = System.currentTimeMillis();
        String serverKey = active.serverKey();
        ResourceKey<Level> dimension = active.dimension();
        SchematicLoader.runAsync(() -> {
            // Encode, hash and compress each section off-thread, then install on the client thread.
            List<String> hashes = new ArrayList<>(snapshots.size());
            List<byte[]> compressed = new ArrayList<>(snapshots.size());
            for (ChunkSectionCodec.SectionSnapshot snapshot : snapshots) {
                byte[] encoded = ChunkSectionCodec.encode(snapshot);
                hashes.add(ChunkSectionCodec.hash(encoded));
                compressed.add(ChunkSectionCodec.compressFast(encoded));
            }
            Minecraft.getInstance().execute(() -> install(submittedEpoch, serverKey, dimension,
                    pos, timestamp, minSectionY, hashes, compressed));
        });
    }

    /** Client thread: the blobs are ready - reject what lapsed while we worked. */
    private static void install(int submittedEpoch, String serverKey,
                                ResourceKey<Level> dimension,
                                ChunkPos pos, long timestamp, int minSectionY,
                                List<String> hashes, List<byte[]> compressed) {
        // Decrement before any early return, so stale and over-budget results also free their
        // slot.
        pendingInstalls--;
        // A snapshot submitted under an older epoch, or for a scope no longer active, is stale.
        Scope active = scope;
        if (submittedEpoch != epoch || active == null
                || !active.serverKey().equals(serverKey)
                || !active.dimension().equals(dimension)
                || !active.contains(pos.x(), pos.z())) {
            return;
        }

        // Budget by the marginal cost: only blobs not already held add bytes.
        long marginal = 0;
        for (int i = 0; i < hashes.size(); i++) {
            if (!blobs.containsKey(hashes.get(i))) {
                // Each new blob is charged its length plus 64 bytes. Three new blobs of 1000, 2000
                // and 500 bytes cost 3692.
                marginal += compressed.get(i).length + 64L;
            }
        }
        Held previous = chunks.get(pos.pack());
        // The previous capture's blobs are not credited, so a replacement needs room for its new
        // blobs alongside the old ones. A refused replacement keeps the old capture and does not
        // mark the cache full.
        if (heldBytes + marginal > BUDGET_BYTES) {
            if (previous == null) {
                full = true;
                Archetect.LOGGER.warn("[TempSelectionCache] hit its {} MB budget - the rest of the selection can't be held; shrink it or save in pieces",
                        BUDGET_BYTES / (1024 * 1024));
            }
            return;
        }
        // Release the previous capture's blobs, then retain the new ones.
        if (previous != null) {
            // Release before retain. A blob shared with the previous capture was not counted in
            // the marginal cost, and it is re-added here with the same length.
            releaseBlobs(previous.metadata().sectionHashes());
        }
        // Hashes are kept in section order, bottom section first, relative to minSectionY.
        List<String> canonical = new ArrayList<>(hashes.size());
        for (int i = 0; i < hashes.size(); i++) {
            String hash = hashes.get(i);
            Blob blob = blobs.get(hash);
            if (blob == null) {
                blob = new Blob(hash, compressed.get(i));
                blobs.put(hash, blob);
                heldBytes += compressed.get(i).length + 64L;
            }
            // A hash repeated within one chunk adds one reference per section, which matches one
            // release per section later.
            blob.refCount++;
            canonical.add(blob.hash);
        }
        chunks.put(pos.pack(), new Held(new ChunkCacheIndex.ChunkMetadata(
                serverKey, dimension.identifier().toString(),
                timestamp, minSectionY, canonical), timestamp));
        // Coverage depends on what is held, so any install makes it stale.
        ChunkCacheCoverage.invalidate();
    }

    /** Give back one reference per blob a chunk was holding; free the bytes of any that fall to zero. */
    private static void releaseBlobs(List<String> hashes) {
        for (String hash : hashes) {
            Blob blob = blobs.get(hash);
            // Hashes no longer present are ignored, so releasing twice cannot drive heldBytes
            // negative.
            if (blob != null && --blob.refCount <= 0) {
                blobs.remove(hash);
                heldBytes -= blob.compressed.length + 64L;
            }
        }
    }

    /** Drop everything held; true if there was anything to drop. */
    private static boolean clearHeld() {
        // pendingInstalls is left alone. In-flight jobs still return through install(), where the
        // epoch check drops them.
        boolean had = !chunks.isEmpty();
        chunks.clear();
        blobs.clear();
        heldBytes = 0;
        return had;
    }

    /** Evict what fell outside the current bounds, release its blobs; true if anything went. */
    private static boolean dropChunksOutsideScope() {
        Scope active = scope;
        boolean removedAny = false;
        Iterator<Map.Entry<Long, Held>> iterator = chunks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Held> entry = iterator.next();
            ChunkPos pos = ChunkPos.unpack(entry.getKey());
            // Tests against the scope arm() has just set, so this must run after the assignment.
            if (!active.contains(pos.x(), pos.z())) {
                releaseBlobs(entry.getValue().metadata().sectionHashes());
                iterator.remove();
                removedAny = true;
            }
        }
        return removedAny;
    }

    // -- Read side -------------------------------------------------------------------

    /** Capture time in millis, or -1 if not held for this world. */
    static long coveredSince(String serverKey, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        Held held = lookup(serverKey, dimension, chunkX, chunkZ);
        return held == null ? -1L : held.capturedAtMillis();
    }

    /** The chunk's held metadata, or null when not held. */
    static ChunkCacheIndex.ChunkMetadata metadata(String serverKey, ResourceKey<Level> dimension,
                                                  int chunkX, int chunkZ) {
        Held held = lookup(serverKey, dimension, chunkX, chunkZ);
        return held == null ? null : held.metadata();
    }

    /** A held blob's compressed bytes, or null. */
    static byte[] blob(String hash) {
        // Not gated by scope: a hash only reaches a caller through metadata() or a chunk's hash
        // list.
        Blob blob = blobs.get(hash);
        return blob == null ? null : blob.compressed;
    }

    private static Held lookup(String serverKey, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        Scope active = scope;
        // Only the active region answers, so after disarm or for another world every lookup
        // misses.
        if (active == null || !active.serverKey().equals(serverKey)
                || !active.dimension().equals(dimension)) {
            return null;
        }
        return chunks.get(ChunkPos.pack(chunkX, chunkZ));
    }
}
