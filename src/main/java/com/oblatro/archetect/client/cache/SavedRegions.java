package com.oblatro.archetect.client.cache;

import com.oblatro.archetect.ArchetectPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * A small persisted list of regions the player has saved, used to exempt the chunks they touch
 * from cache eviction.
 *
 * <p>Capped at {@value MAX_RECORDS} entries — not a database, just a small persisted list.
 */
public final class SavedRegions {
	private SavedRegions() {
	}

	private static final int MAX_RECORDS = 50;
	private static final Path FILE = ArchetectPaths.cacheDir().resolve("saved-regions.json");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Type LIST_TYPE = new TypeToken<List<Record>>() {
	}.getType();

	private record Record(
		String serverKey,
		String dimensionKey,
		int minX, int minZ,
		int maxX, int maxZ,
		long timestampMillis
	) {
	}

	/**
	 * Loaded once, when the class initializes.
	 */
	private static volatile List<Record> records = load();

	public static synchronized void recordSave(String serverKey, ResourceKey<Level> dimension, BlockPos min, BlockPos max) {
		// The list is copied rather than mutated, so isExempt can iterate the current one without
		// locking.
		List<Record> updated = new ArrayList<>(records);
		updated.add(new Record(
			serverKey,
			dimension.identifier().toString(),
			min.getX(), min.getZ(),
			max.getX(), max.getZ(),
			System.currentTimeMillis()
		));
		// Oldest first — drop from the front if over the cap.
		while (updated.size() > MAX_RECORDS) {
			// Records are kept in insertion order, so the 51st save drops the oldest.
			updated.remove(0);
		}
		records = updated;
		save();
	}

	/**
	 * Whether {@code pos} currently has at least one saved region touching any part of it, on the
	 * given server and dimension — by region overlap, not exact-chunk match.
	 */
	static boolean isExempt(String serverKey, String dimensionKey, ChunkPos pos) {
		// Chunk coords are converted to an inclusive block range. Chunk 2 covers blocks 32 to 47,
		// and chunk -1 covers -16 to -1.
		int minBlockX = pos.x() * 16;
		int minBlockZ = pos.z() * 16;
		int maxBlockX = minBlockX + 15;
		int maxBlockZ = minBlockZ + 15;
		for (Record record : records) {
			if (!record.serverKey().equals(serverKey) || !record.dimensionKey().equals(dimensionKey)) {
				continue;
			}
			// The bounds are inclusive and assume min ≤ max. A region with maxX=32 touches chunk
			// 2, but one with maxX=31 does not. Y is never compared.
			boolean overlapsX = minBlockX <= record.maxX() && maxBlockX >= record.minX();
			boolean overlapsZ = minBlockZ <= record.maxZ() && maxBlockZ >= record.minZ();
			if (overlapsX && overlapsZ) {
				return true;
			}
		}
		return false;
	}

	private static List<Record> load() {
		if (Files.exists(FILE)) {
			try (Reader reader = Files.newBufferedReader(FILE)) {
				List<Record> loaded = GSON.fromJson(reader, LIST_TYPE);
				if (loaded != null) {
					return loaded;
				}
			} catch (IOException | com.google.gson.JsonParseException e) {
				// A bad exemption list is not worth crashing the game over — start with no
				// exemptions; the file is rewritten the next time recordSave() is called.
				com.oblatro.archetect.Archetect.LOGGER.warn("[SavedRegions] failed to load {}, starting with no exemptions", FILE, e);
			}
		}
		// A missing file, or one whose JSON yields null such as an empty file, starts with no
		// exemptions.
		return new ArrayList<>();
	}

	private static void save() {
		try {
			java.io.StringWriter writer = new java.io.StringWriter();
			// This serializes the list just assigned in recordSave, which is synchronized so saves
			// don't interleave.
			GSON.toJson(records, LIST_TYPE, writer);
			AtomicFiles.writeAtomically(FILE, writer.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		} catch (IOException e) {
			com.oblatro.archetect.Archetect.LOGGER.warn("[SavedRegions] failed to save {}", FILE, e);
		}
	}
}
