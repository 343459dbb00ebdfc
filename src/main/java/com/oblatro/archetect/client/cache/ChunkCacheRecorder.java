package com.oblatro.archetect.client.cache;

import com.oblatro.archetect.ArchetectPaths;
import com.oblatro.archetect.client.ArchetectSettings;
import com.oblatro.archetect.schematic.SchematicLoader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Orchestrates the chunk-cache write path. Chunks arrive through three routes, all funneling into
 * {@link #onChunkSeen}:
 *
 * 1. The {@link ClientChunkEvents#CHUNK_LOAD} / {@code CHUNK_UNLOAD} hooks.
 *
 * 2. A scan of the chunks loaded around the player when disconnecting.
 *
 * 3. {@link #flushOnStopping}, which scans the same area at shutdown and briefly waits for the
 *    resulting writes.
 *
 * Each chunk is reduced to its own list of independently-hashed/compressed section blobs
 * (see {@link ChunkSectionCodec}) and handed to {@link ChunkCacheIndex} — never a whole-chunk blob.
 */
public final class ChunkCacheRecorder {
	private ChunkCacheRecorder() {
	}

	/**
	 * Bound on how many already-serialized chunks are held in memory while chunk caching is
	 * disabled, so they can still be written out later by {@link #flushRollingBufferToDisk}. The
	 * {@link LinkedHashMap} is in insertion order: once the cap is exceeded, the earliest-inserted
	 * chunk is dropped. {@link ChunkPos} has no dimension, so {@link ChunkKey} includes it — the
	 * same chunk coords can exist in both the overworld and nether within the same buffer.
	 */
	private static final int ROLLING_BUFFER_CAPACITY = 300;

	/**
	 * With access order false, putting a chunk that is already buffered replaces its value but
	 * keeps its original position, so seeing it again does not make it any younger for eviction.
	 */
	private static final Map<ChunkKey, PendingChunk> rollingBuffer = new LinkedHashMap<>(16, 0.75f, false) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<ChunkKey, PendingChunk> eldest) {
			// This is checked after every put, so the 301st distinct chunk pushes out the
			// earliest-inserted one and the buffer never holds more than 300.
			return size() > ROLLING_BUFFER_CAPACITY;
		}
	};

	/**
	 * Checking a server's on-disk cache size against its budget doesn't need to happen on every
	 * single chunk write — it's checked once every this many writes instead.
	 */
	private static final int WRITES_PER_BUDGET_CHECK = 200;
	private static int writesSinceLastBudgetCheck;

	/**
	 * Tracks which servers have already had the "your chunk cache is near its budget" warning
	 * surfaced to the player this session — so it's a one-time notification per server per session,
	 * not a nag on every subsequent periodic check.
	 */
	private static final java.util.Set<String> warnedThisSession = java.util.concurrent.ConcurrentHashMap.newKeySet();

	public static void register() {
		ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> onChunkSeen(level, chunk, false));
		ClientChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> onChunkSeen(level, chunk, true));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			// Hop onto the client thread, where the scan reads the level and player.
			client.execute(() -> {
				// Disarm any still-armed temporary-selection observer so the first chunk seen after
				// the next join isn't mistaken for part of a capture started on this server.
				TempSelectionCache.disarm();
				scanLoadedChunks(client, (level, chunk) -> onChunkSeen(level, chunk, true));
				// Clearing drops chunks buffered on this server, so a later flush, which writes to
				// whatever server is current by then, never receives them. The scan only queues its
				// encodings on the loader's one thread, so the clear is queued there behind them.
				SchematicLoader.runAsync(() -> {
					synchronized (rollingBuffer) {
						rollingBuffer.clear();
					}
				});
			});
		});

		// Once-per-launch removal of the old shared blob store; idempotent via its own marker file.
		SchematicLoader.runAsync(ChunkCacheRecorder::migrateFromGlobalBlobStoreOnce);

		// Launch-time GC and budget check for every server that already has a cache on disk, not
		// just the one being connected to.
		SchematicLoader.runAsync(() -> {
			for (ChunkCacheAdmin.ServerUsage server : ChunkCacheAdmin.listServers()) {
				ChunkCacheGc.runOnce(server.serverKey());
				// GC runs first, so the budget is checked against what remains after it.
				checkBudgetAndWarn(server.serverKey());
			}
		});
	}

	/**
	 * Deletes the obsolete shared blob store ({@code sections/} directly under the cache dir)
	 * exactly once across launches (tracked by a marker file). Entirely best-effort — a failure to
	 * delete is logged, and a failure to write the marker leaves it to be retried on the next launch.
	 */
	private static void migrateFromGlobalBlobStoreOnce() {
		java.nio.file.Path marker = ArchetectPaths.cacheDir().resolve("sections-migrated.marker");
		if (java.nio.file.Files.exists(marker)) {
			return;
		}
		java.nio.file.Path oldGlobalSections = ArchetectPaths.cacheDir().resolve("sections");
		if (java.nio.file.Files.isDirectory(oldGlobalSections)) {
			try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(oldGlobalSections)) {
				// Reverse order deletes files before their parent directories, which
				// deleteIfExists can only remove once they are empty.
				walk.sorted(java.util.Comparator.reverseOrder()).forEach(path -> {
					try {
						java.nio.file.Files.deleteIfExists(path);
					} catch (java.io.IOException e) {
						com.oblatro.archetect.Archetect.LOGGER.warn(
							"[ChunkCacheRecorder] failed to delete {} during blob-store migration", path, e);
					}
				});
				com.oblatro.archetect.Archetect.LOGGER.info(
					"[ChunkCacheRecorder] deleted the old shared section-blob store (now per-server) - one-time migration, cached chunks will re-populate as you play");
			} catch (java.io.IOException e) {
				com.oblatro.archetect.Archetect.LOGGER.warn(
					"[ChunkCacheRecorder] failed to walk the old global section-blob store for migration", e);
			}
		}
		// The marker is written even if some deletes or the walk failed, so those are not retried
		// on a later launch.
		try {
			java.nio.file.Files.createDirectories(marker.getParent());
			java.nio.file.Files.createFile(marker);
		} catch (java.io.IOException e) {
			com.oblatro.archetect.Archetect.LOGGER.warn(
				"[ChunkCacheRecorder] failed to write the blob-store migration marker - will re-check next launch", e);
		}
	}

	/**
	 * Enforces {@code serverKey}'s cache budget and, if it's at or over the warning threshold,
	 * surfaces a one-time-per-server-per-session chat warning to the player.
	 */
	private static void checkBudgetAndWarn(String serverKey) {
		ChunkCacheEviction.BudgetResult result = ChunkCacheEviction.enforceBudget(serverKey);
		// A server already warned is skipped, so the warning fires once per session. The budget is
		// enforced either way.
		if (result.atOrOverWarningThreshold() && !warnedThisSession.contains(serverKey)) {
			// Chat is touched on the client thread because this can run on the loader pool.
			net.minecraft.client.Minecraft.getInstance().execute(() -> {
				net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
				// With no player, for example during the launch-time check, the message is
				// dropped and the server is not marked, so a later check in play still warns.
				// add() returns false for a server another queued check has just warned.
				if (mc.player != null && warnedThisSession.add(serverKey)) {
					int budgetMb = ServerCacheBudgets.budgetMbFor(serverKey);
					Component message = Component.literal("Archetect: " + serverKey + "'s chunk cache is at or near its "
						+ budgetMb + " MB budget - older chunks will start being evicted soon." + " Raise the budget in Settings if you want to keep more.");
					mc.gui.chatListener().handleSystemMessage(message, false);
				}
			});
		}
	}

	/**
	 * Captures the chunks loaded around the player at shutdown and waits a bounded time for each
	 * resulting write to finish.
	 */
	public static void flushOnStopping(net.minecraft.client.Minecraft client) {
		TempSelectionCache.disarm();
		List<java.util.concurrent.CompletableFuture<Void>> pendingWrites = new java.util.ArrayList<>();
		scanLoadedChunks(client, (level, chunk) -> {
			java.util.concurrent.CompletableFuture<Void> f = onChunkSeen(level, chunk, true);
			// Null means the chunk was filtered out or there was no server identity.
			if (f != null) {
				pendingWrites.add(f);
			}
		});
		// Only block the shutdown briefly per write rather than waiting indefinitely.
		for (java.util.concurrent.CompletableFuture<Void> future : pendingWrites) {
			try {
				// The bound applies to each write, so total shutdown delay can reach 3 seconds
				// times the number of pending writes.
				future.get(3, java.util.concurrent.TimeUnit.SECONDS);
			} catch (java.util.concurrent.TimeoutException e) {
				com.oblatro.archetect.Archetect.LOGGER.warn("[ChunkCacheRecorder] a chunk-cache write didn't finish before shutdown timed out");
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// Restore the interrupt flag and abandon the remaining futures.
				break;
			} catch (Exception e) {
				com.oblatro.archetect.Archetect.LOGGER.warn("[ChunkCacheRecorder] a chunk-cache write failed during shutdown flush", e);
			}
		}
	}

	/**
	 * Visits every chunk currently loaded in a square around the player, with a radius of the
	 * render distance or 8 chunks, whichever is larger. Does nothing without a level or player.
	 */
	private static void scanLoadedChunks(net.minecraft.client.Minecraft client, java.util.function.BiConsumer<ClientLevel, LevelChunk> consumer) {
		ClientLevel level = client.level;
		if (level == null || client.player == null) return;
		ChunkPos center = client.player.chunkPosition();
		// The radius is at least 8. A render distance of 12 probes 25 × 25 = 625 positions.
		int radius = Math.max(8, client.options.renderDistance().get());
		for (int dz = -radius; dz <= radius; dz++) {
			for (int dx = -radius; dx <= radius; dx++) {
				// Positions whose chunk isn't loaded return null and are skipped.
				LevelChunk chunk = level.getChunkSource().getChunkNow(center.x() + dx, center.z() + dz);
				if (chunk != null) {
					consumer.accept(level, chunk);
				}
			}
		}
	}

	/**
	 * Returns the background write future for a seen chunk, or {@code null} if the chunk was
	 * filtered out by {@link WildernessFilter} or no server identity is available. Callers that
	 * don't need the write-complete signal may ignore the return value.
	 */
	private static java.util.concurrent.CompletableFuture<Void> onChunkSeen(ClientLevel level, LevelChunk chunk, boolean unloading) {
		// Always offer this chunk to an armed temporary-selection observer before anything below can
		// bail out — a temporary selection isn't tied to any server's persistent cache.
		TempSelectionCache.offer(level, chunk, unloading);

		// Skip chunks not worth caching before any of the encoding work below.
		if (!WildernessFilter.isWorthCaching(chunk.getSections())) {
			return null;
		}

		String serverKey = ServerIdentity.current();
		if (serverKey == null) return null;

		// These are captured on the calling thread, so the timestamp records when the chunk was
		// seen rather than when it was written.
		net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension = level.dimension();
		net.minecraft.world.level.ChunkPos pos = chunk.getPos();
		int minSectionY = level.getMinSectionY();
		long timestamp = System.currentTimeMillis();
		// The sections are snapshotted here, as the chunk was seen, so the loader pool never reads
		// the live chunk the client thread keeps changing.
		java.util.List<ChunkSectionCodec.SectionSnapshot> snapshotSections = new java.util.ArrayList<>();
		for (net.minecraft.world.level.chunk.LevelChunkSection section : chunk.getSections()) {
			snapshotSections.add(ChunkSectionCodec.snapshot(section));
		}

		// Encoding, hashing and compression run on the loader pool.
		return SchematicLoader.runAsync(() -> {
			// The two lists are index-aligned. Entry i of each is the same section, and every
			// section gets an entry, including empty ones.
			java.util.List<String> sectionHashes = new java.util.ArrayList<>(snapshotSections.size());
			java.util.List<byte[]> compressedBlobs = new java.util.ArrayList<>(snapshotSections.size());
			for (ChunkSectionCodec.SectionSnapshot section : snapshotSections) {
				byte[] encoded = ChunkSectionCodec.encode(section);
				String hash = ChunkSectionCodec.hash(encoded);
				sectionHashes.add(hash);
				// Highest compression level — less disk use at a one-time CPU cost per section.
				compressedBlobs.add(ChunkSectionCodec.compress(encoded));
			}

			PendingChunk pending = new PendingChunk(dimension, pos, timestamp, minSectionY, sectionHashes, compressedBlobs);

			// The setting is read when encoding finishes, not when the chunk was seen.
			if (ArchetectSettings.chunkCachingEnabled()) {
				writeToDisk(serverKey, pending);
			} else {
				synchronized (rollingBuffer) {
					// A chunk with the same dimension and position replaces the earlier entry.
					rollingBuffer.put(new ChunkKey(dimension, pos), pending);
				}
			}
		});
	}

	private static void writeToDisk(String serverKey, PendingChunk pending) {
		ChunkCacheIndex.recordChunk(
			serverKey,
			pending.dimension,
			pending.pos,
			pending.timestampMillis,
			pending.minSectionY,
			pending.sectionHashes,
			pending.compressedBlobs
		);

		// The counter is shared by all servers. The check runs on writes 200, 400 and so on,
		// against whichever server's write reached the count.
		if (++writesSinceLastBudgetCheck >= WRITES_PER_BUDGET_CHECK) {
			writesSinceLastBudgetCheck = 0;
			checkBudgetAndWarn(serverKey);
		}
	}

	/**
	 * Empties the in-memory rolling buffer and writes its chunks to the current server's cache on
	 * the background pool, without waiting for the writes to finish. Does nothing without a
	 * current server identity.
	 */
	public static void flushRollingBufferToDisk() {
		final String serverKey = ServerIdentity.current();
		// Without an identity the buffer is left untouched.
		if (serverKey == null) return;

		final java.util.List<PendingChunk> toFlush;
		synchronized (rollingBuffer) {
			// Copy and clear under the lock so the disk writes happen outside it. Chunks buffered
			// meanwhile wait for the next flush.
			toFlush = new java.util.ArrayList<>(rollingBuffer.values());
			rollingBuffer.clear();
		}
		if (toFlush.isEmpty()) return;

		SchematicLoader.runAsync(() -> {
			for (PendingChunk pending : toFlush) {
				writeToDisk(serverKey, pending);
			}
		});
	}

	/**
	 * {@link ChunkPos} has no dimension field, so overworld and nether chunks at the same coords
	 * would otherwise collide in the buffer — dimension is part of identity here.
	 */
	private record ChunkKey(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, ChunkPos pos) {
	}

	/**
	 * A chunk's sections, hashed and compressed, ready to be recorded in the index.
	 */
	private record PendingChunk(
		net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
		ChunkPos pos,
		long timestampMillis,
		int minSectionY,
		java.util.List<String> sectionHashes,
		java.util.List<byte[]> compressedBlobs
	) {
	}
}
