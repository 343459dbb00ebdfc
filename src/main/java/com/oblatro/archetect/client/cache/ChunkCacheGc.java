package com.oblatro.archetect.client.cache;

import com.oblatro.archetect.Archetect;

import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * Deletes the section blobs no chunk record of their server still names.
 *
 * <p>Blobs are shared between chunks and written once, so deleting a {@code .chunkmeta} (eviction)
 * or replacing it with a newer record leaves blobs behind that nothing else cleans up. This is a
 * plain mark-and-sweep over one server's store: mark every hash its chunk records name, sweep
 * every stored blob not marked.</p>
 *
 * <p>Must run on {@link com.oblatro.archetect.schematic.SchematicLoader}'s single worker thread,
 * like the chunk writes. {@link ChunkCacheIndex#recordChunk} writes the record first and then
 * skips blobs that already exist; a sweep running between those two steps could delete a blob
 * the new record re-uses, leaving it pointing at nothing. A grace period on young blobs would not
 * help there, since the re-used blob may be old.</p>
 */
final class ChunkCacheGc {
    private ChunkCacheGc() {
    }

    /**
     * Sweeps {@code serverKey}'s blob store once. A record that cannot be read protects none of its
     * blobs: it reads as uncached anyway, so they could never be reached. A listing error is logged
     * and ends the sweep without throwing, so the launch-time loop over every server goes on to
     * the next one.
     */
    static void runOnce(String serverKey) {
        try {
            Set<String> referenced = new HashSet<>();
            for (Path file : ChunkCacheIndex.listChunkFilesForServer(serverKey)) {
                ChunkCacheIndex.ChunkMetadata metadata = ChunkCacheIndex.readAny(file);
                if (metadata != null) {
                    referenced.addAll(metadata.sectionHashes());
                }
            }
            int deleted = 0;
            long freedBytes = 0;
            for (SectionBlobStore.StoredBlob blob : SectionBlobStore.listAll(serverKey)) {
                if (referenced.contains(blob.hashHex())) {
                    continue;
                }
                SectionBlobStore.delete(serverKey, blob.hashHex());
                // delete() logs its own failures; only a blob really gone counts as freed.
                if (!SectionBlobStore.exists(serverKey, blob.hashHex())) {
                    deleted++;
                    freedBytes += blob.sizeBytes();
                }
            }
            if (deleted > 0) {
                Archetect.LOGGER.info("[ChunkCacheGc] deleted {} unreferenced section blob(s), {} bytes, for {}",
                        deleted, freedBytes, serverKey);
            }
        } catch (UncheckedIOException e) {
            Archetect.LOGGER.warn("[ChunkCacheGc] failed to sweep {}'s section blobs", serverKey, e);
        }
    }
}
