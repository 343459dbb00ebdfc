package com.oblatro.archetect.client.cache;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.ArchetectPaths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Filesystem structure of the chunk cache index.
 *
 * <p>Layout: {@code servers/<server>/<dimension>/region/<zone>/<chunk>.chunkmeta},
 * where {@code <server>} and {@code <dimension>} are path-sanitized keys,
 * {@code <zone>} groups 32×32 chunks ({@code <ChunkX >> 5>_<ChunkZ >> 5>}) to
 * avoid one directory entry per chunk, and {@code <chunk>} is
 * {@code <ChunkX>_<ChunkZ>}. A {@code .chunkmeta} holds the chunk's
 * section-hash vector plus a timestamp. Section blobs referenced by a
 * {@code .chunkmeta} are stored through {@link SectionBlobStore}, not per
 * chunk.</p>
 *
 * <p>{@link #recordChunk} only writes a chunk record if no record for the same
 * chunk already exists with a timestamp at least as new, so an older state
 * never overwrites a newer one.</p>
 */
final class ChunkCacheIndex {

    private ChunkCacheIndex() {
    }

    /** {@code <cacheDir>/servers/} — parent of every per-server dir. */
    private static Path root() {
        return ArchetectPaths.cacheDir().resolve("servers");
    }

    /** The .chunkmeta path for one chunk — e.g. {@code root()/<server>/minecraft_overworld/region/0_0/5_6.chunkmeta} */
    private static Path chunkFile(String serverKey, ResourceKey<Level> dimension, ChunkPos pos) {
        String serverDir = ServerIdentity.sanitizeForPath(serverKey);
        String dimDir = ServerIdentity.sanitizeForPath(dimension.identifier().toString());
        // Arithmetic shift floors toward negative infinity, so each zone holds exactly 32 chunks.
        // Chunks 5 and 31 land in zone 0, chunks -1 and -32 in zone -1, and chunk -33 in zone -2.
        int regionX = pos.x() >> 5;
        int regionZ = pos.z() >> 5;
        return root().resolve(serverDir).resolve(dimDir).resolve("region")
                .resolve(regionX + "_" + regionZ)
                .resolve(pos.x() + "_" + pos.z() + ".chunkmeta");
    }

    /** Everything a {@code .chunkmeta} file persists for one chunk. */
    record ChunkMetadata(String serverKey, String dimensionKey, long timestampMillis,
                         int minSectionY, List<String> sectionHashes) {
    }

    /**
     * Writes/updates the {@code .chunkmeta} for one chunk and commits each of
     * its section blobs (via {@link SectionBlobStore}) — but only if this
     * call's {@code timestampMillis} is newer than any already-stored record
     * for the same chunk. Returns without writing anything, including the
     * section blobs, if a newer-or-equal record already exists or the
     * metadata could not be written.
     *
     * @param compressedBlobsInSameOrder pre-compressed section blobs,
     *   index-aligned with {@code sectionHashes}.
     */
    static void recordChunk(String serverKey, ResourceKey<Level> dimension, ChunkPos pos,
                            long timestampMillis, int minSectionY, List<String> sectionHashes,
                            List<byte[]> compressedBlobsInSameOrder) {
        Path file = chunkFile(serverKey, dimension, pos);

        ChunkMetadata existing = readFile(file);
        // Equal timestamps also return early, so recording the same state twice rewrites nothing.
        // An unreadable existing file reads as null here and is overwritten.
        if (existing != null && existing.timestampMillis() >= timestampMillis) {
            return; // a newer-or-equal record already exists
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order here is the file format. readFile reads the same fields in the same
            // order, so both must change together. writeUTF throws an IOException for a string
            // over 65535 encoded bytes, which lands in the warning below.
            out.writeUTF(serverKey);
            out.writeUTF(dimension.identifier().toString());
            out.writeLong(timestampMillis);
            out.writeInt(minSectionY);
            out.writeInt(sectionHashes.size());
            for (String hash : sectionHashes) {
                out.writeUTF(hash);
            }
            AtomicFiles.writeAtomically(file, bytes.toByteArray());
        } catch (IOException e) {
            Archetect.LOGGER.warn("[ChunkCacheIndex] failed to write chunk metadata for {} in {}",
                    pos, dimension.identifier(), e);
            // Returning before the loop means no section blobs are stored for a chunk whose
            // metadata was not written.
            return;
        }

        // Blobs are addressed by their hash — writeIfAbsent() skips any blob
        // that is already stored.
        for (int i = 0; i < sectionHashes.size(); i++) {
            // Blobs are paired by index with sectionHashes. compressedBlobsInSameOrder needs at
            // least as many entries, or get(i) throws.
            SectionBlobStore.writeIfAbsent(serverKey, sectionHashes.get(i),
                    compressedBlobsInSameOrder.get(i));
        }
    }

    /** Reads a chunk's metadata, or null if no readable record exists for it. */
    static ChunkMetadata read(String serverKey, ResourceKey<Level> dimension, ChunkPos pos) {
        return readFile(chunkFile(serverKey, dimension, pos));
    }

    private static ChunkMetadata readFile(Path file) {
        // A missing path or a directory means no record, and this is not logged.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(file);
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
                String serverKey = in.readUTF();
                String dimensionKey = in.readUTF();
                long timestamp = in.readLong();
                int minSectionY = in.readInt();
                // A file cut short anywhere throws EOFException, which is caught below. A partial
                // record therefore reads as null rather than with fewer hashes.
                int sectionCount = in.readInt();
                List<String> hashes = new ArrayList<>(sectionCount);
                for (int i = 0; i < sectionCount; i++) {
                    hashes.add(in.readUTF());
                }
                return new ChunkMetadata(serverKey, dimensionKey, timestamp, minSectionY, hashes);
            }
        } catch (IOException e) {
            Archetect.LOGGER.warn("[ChunkCacheIndex] failed to read chunk metadata {}, treating as uncached", file, e);
            return null;
        }
    }

    /** Recovers a {@link ChunkPos} from a {@code .chunkmeta} path's own filename. */
    static ChunkPos chunkPosOf(Path chunkFile) {
        // Expects a name of the form <x>_<z>.chunkmeta, and any other name throws from substring
        // or parseInt. Negative coordinates parse because the first underscore is the separator:
        // "-3_-4.chunkmeta" gives (-3, -4).
        String name = chunkFile.getFileName().toString(); // e.g. "5_6.chunkmeta"
        String withoutExtension = name.substring(0, name.length() - ".chunkmeta".length());
        int underscore = withoutExtension.indexOf('_');
        int x = Integer.parseInt(withoutExtension.substring(0, underscore));
        int z = Integer.parseInt(withoutExtension.substring(underscore + 1));
        return new ChunkPos(x, z);
    }

    /** Recursively lists every {@code .chunkmeta} path for one server across all its dimensions. */
    static List<Path> listChunkFilesForServer(String serverKey) {
        List<Path> result = new ArrayList<>();
        Path serverRoot = root().resolve(ServerIdentity.sanitizeForPath(serverKey));
        if (!Files.isDirectory(serverRoot)) {
            return result;
        }
        collectChunkFiles(serverRoot, result);
        return result;
    }

    /** Top-level server dirs currently present in the whole cache. */
    static List<Path> listServerDirectories() {
        Path root = root();
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
            List<Path> result = new ArrayList<>();
            for (Path entry : entries) {
                if (Files.isDirectory(entry)) {
                    result.add(entry);
                }
            }
            return result;
        } catch (IOException e) {
            // Listing failures are thrown unchecked, unlike per-file read failures, which become
            // null.
            throw new UncheckedIOException(e);
        }
    }

    private static void collectChunkFiles(Path dir, List<Path> result) {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            for (Path entry : entries) {
                if (Files.isDirectory(entry)) {
                    // Recurses through every level under the server dir, so dimension and zone
                    // directories need no fixed depth. Files with other extensions are ignored.
                    collectChunkFiles(entry, result);
                } else if (entry.getFileName().toString().endsWith(".chunkmeta")) {
                    result.add(entry);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads a {@code .chunkmeta} file by its own on-disk path, for callers
     * that walk the on-disk tree directly rather than iterating known
     * server/dimension/chunk identities. Returns null on an unreadable or
     * truncated file.
     */
    static ChunkMetadata readAny(Path chunkFile) {
        return readFile(chunkFile);
    }
}
