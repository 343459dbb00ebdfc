package com.oblatro.archetect.client.cache;

import com.oblatro.archetect.ArchetectPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Flat, hash-sharded blob store for individual {@link ChunkSectionCodec}-produced section blobs.
 * Each blob is named by its own SHA-256 hash (computed by callers before handing it here) and
 * sharded by its first two hex characters ({@code sections/<xx>/<hash>}) so no single directory
 * grows unboundedly on a very large collection.
 *
 * Scoped per server: the blob store lives under
 * {@code servers/<sanitized server key>/sections/} inside the cache dir.
 */
final class SectionBlobStore {
	private SectionBlobStore() {
	}

	private static Path root(String serverKey) {
		return ArchetectPaths.cacheDir()
			.resolve("servers").resolve(ServerIdentity.sanitizeForPath(serverKey))
			.resolve("sections");
	}

	/**
	 * Given a full hash, e.g. "abcdef0123...".
	 *
	 * @return {@code servers/<serverLabel>/sections/ab/abcdef0123...}
	 */
	private static Path pathFor(String serverKey, String hashHex) {
		// The hash needs at least two characters. Its first two pick one of 256 shard directories,
		// so "abcdef…" lands in sections/ab/.
		return root(serverKey).resolve(hashHex.substring(0, 2)).resolve(hashHex);
	}

	static boolean exists(String serverKey, String hashHex) {
		return Files.exists(pathFor(serverKey, hashHex));
	}

	/**
	 * Content-addressed: if the file already exists, it's by definition already correct (its own
	 * name is the hash of its own contents), so there's nothing to do. Otherwise writes atomically.
	 */
	static void writeIfAbsent(String serverKey, String hashHex, byte[] compressed) {
		Path target = pathFor(serverKey, hashHex);
		// If two writers race past this check with the same hash, they write the same content, so
		// either result is the same file.
		if (Files.exists(target)) {
			return;
		}
		try {
			AtomicFiles.writeAtomically(target, compressed);
		} catch (IOException e) {
			// A failed blob write is logged rather than thrown.
			com.oblatro.archetect.Archetect.LOGGER.warn("[SectionBlobStore] failed to write section blob {} for {}", hashHex, serverKey, e);
		}
	}

	/**
	 * Returns {@code null} if the blob can't be read (e.g. no blob with this hash exists). Never
	 * throws on a missing file.
	 */
	static byte[] read(String serverKey, String hashHex) {
		try {
			return Files.readAllBytes(pathFor(serverKey, hashHex));
		} catch (IOException e) {
			// Any read error gives null, not just a missing file.
			return null;
		}
	}

	/**
	 * Lists every stored blob for the server with its modification time and size, skipping
	 * in-flight temp files.
	 */
	static List<StoredBlob> listAll(String serverKey) {
		Path root = root(serverKey);
		if (!Files.isDirectory(root)) {
			return List.of();
		}
		List<StoredBlob> result = new ArrayList<>();
		try (java.util.stream.Stream<Path> shards = Files.list(root)) {
			for (Path shard : (Iterable<Path>) shards::iterator) {
				// Stray files directly under the root are ignored.
				if (!Files.isDirectory(shard)) {
					continue;
				}
				try (java.util.stream.Stream<Path> files = Files.list(shard)) {
					for (Path file : (Iterable<Path>) files::iterator) {
						// Skip any in-flight AtomicFiles temp files.
						String name = file.getFileName().toString();
						if (name.endsWith(".tmp")) {
							continue;
						}
						// The recorded hash is the bare file name.
						result.add(new StoredBlob(
							name,
							Files.getLastModifiedTime(file).toMillis(),
							Files.size(file)
						));
					}
				}
			}
		} catch (IOException e) {
			// One listing error aborts the whole listing rather than returning a partial result.
			throw new java.io.UncheckedIOException(e);
		}
		return result;
	}

	static void delete(String serverKey, String hashHex) {
		try {
			// A blob that is already gone is a no-op.
			Files.deleteIfExists(pathFor(serverKey, hashHex));
		} catch (IOException e) {
			com.oblatro.archetect.Archetect.LOGGER.warn("[SectionBlobStore] failed to delete section blob {} for {}", hashHex, serverKey, e);
		}
	}

	record StoredBlob(String hashHex, long lastModifiedMillis, long sizeBytes) {
	}
}
