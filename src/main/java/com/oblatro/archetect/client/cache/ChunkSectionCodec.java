package com.oblatro.archetect.client.cache;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * (De)serializes a single {@link LevelChunkSection} to/from an independent byte blob (see
 * {@link SectionBlobStore} for where those blobs are stored). Each blob is reduced to a SHA-256
 * content hash, so an identical section appearing in many different chunks hashes the same.
 *
 * The encoding uses {@code BlockStateParser.serialize}'s canonical string form as the palette
 * entry rather than a registry-relative integer ID — this makes a blob self-describing, at the
 * cost of a slightly larger per-palette-entry size than a raw ID would use.
 */
final class ChunkSectionCodec {
	private ChunkSectionCodec() {
	}

	/**
	 * 4096 blocks.
	 */
	private static final int BLOCKS_PER_SECTION = 16 * 16 * 16;

	/**
	 * A section's own palette + per-block index array, independent of any particular encoding
	 * format — see {@link #encode(SectionSnapshot)} for the on-disk encoding.
	 */
	record SectionSnapshot(List<String> palette, int[] indices) {
	}

	/**
	 * All three air variants count as air for isUniformAir.
	 */
	private static final Set<String> AIR_STATE_STRINGS = Set.of(
		"minecraft:air",
		"minecraft:cave_air",
		"minecraft:void_air");

	/**
	 * A decoded section that delays palette string → BlockState resolution until a block state is
	 * actually requested, rather than doing it at decode time.
	 */
	static final class DecodedSection {
		/**
		 * Raw palette strings as written to disk.
		 */
		private final List<String> palette;
		/**
		 * Per-block palette indices — {@code null} when the palette has a single entry, since every
		 * block then shares it.
		 */
		private final int[] indices;
		/**
		 * Populated on the first {@link #resolveState} call. {@code null} until then; individual
		 * entries {@code null} when that palette string couldn't be parsed.
		 */
		private volatile BlockState[] resolvedPalette;

		DecodedSection(List<String> palette, int[] indices) {
			this.palette = palette;
			this.indices = indices;
		}

		boolean isUniformAir() {
			return palette.size() == 1 && AIR_STATE_STRINGS.contains(palette.get(0));
		}

		/**
		 * Resolves the {@link BlockState} at {@code (x, y, z)} within this section, parsing and
		 * caching the entire section's palette on first use. Returns {@code null} for a palette
		 * string that can't be parsed against {@code blockLookup}.
		 */
		BlockState resolveState(HolderLookup.RegistryLookup<Block> blockLookup, int x, int y, int z) {
			// The volatile field is read once. The array is fully filled before it is published,
			// so a concurrent caller sees either null or a complete palette, at worst parsing it
			// twice.
			BlockState[] resolved = resolvedPalette;
			if (resolved == null) {
				resolved = new BlockState[palette.size()];
				for (int i = 0; i < palette.size(); i++) {
					try {
						resolved[i] = BlockStateParser.parseForBlock(blockLookup, palette.get(i), false).blockState();
					} catch (CommandSyntaxException e) {
						resolved[i] = null;
					}
				}
				resolvedPalette = resolved;
			}
			// This layout matches the y, z, x loop in snapshot. For x=1, y=2, z=3 the index is
			// (2*16+3)*16+1 = 561.
			return resolved[indices == null ? 0 : indices[(y * 16 + z) * 16 + x]];
		}
	}

	static SectionSnapshot snapshot(LevelChunkSection section) {
		Map<String, Integer> paletteIds = new HashMap<>();
		List<String> palette = new ArrayList<>();
		int[] indices = new int[BLOCKS_PER_SECTION];
		int i = 0;
		for (int y = 0; y < 16; y++) {
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) {
					BlockState state = section.getBlockState(x, y, z);
					// Palette entries follow first-seen order in the fixed y, z, x scan, so
					// identical sections produce identical bytes and therefore the same hash.
					String stateString = BlockStateParser.serialize(state);
					Integer id = paletteIds.get(stateString);
					if (id == null) {
						id = palette.size();
						palette.add(stateString);
						paletteIds.put(stateString, id);
					}
					indices[i++] = id;
				}
			}
		}
		return new SectionSnapshot(palette, indices);
	}

	static byte[] encode(LevelChunkSection section) {
		return encode(snapshot(section));
	}

	static byte[] encode(SectionSnapshot snapshot) {
		List<String> palette = snapshot.palette();
		int[] indices = snapshot.indices();

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			// The layout is an int palette count, one UTF string per entry, then 4096 shorts. A
			// section has at most 4096 distinct states, so every index fits in an unsigned short.
			out.writeInt(palette.size());
			for (String stateString : palette) {
				out.writeUTF(stateString);
			}
			// Indices are written even for a one-entry palette. The decoder does not read them in
			// that case.
			for (int index : indices) {
				out.writeShort(index);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			// Writing to an in-memory ByteArrayOutputStream can't actually throw — this checked
			// exception is only there for API-contract reasons, not a real runtime condition.
			throw new java.io.UncheckedIOException(e);
		}
	}

	/**
	 * Lowercase hex SHA-256 of an encoded section.
	 */
	static String hash(byte[] encoded) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hashBytes = digest.digest(encoded);
			StringBuilder hex = new StringBuilder(hashBytes.length * 2);
			for (byte b : hashBytes) {
				// Two lowercase hex digits per byte, high nibble first, so 32 digest bytes become
				// 64 characters.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16));
				hex.append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is a JDK-guaranteed algorithm — this can't actually be thrown in practice.
			throw new IllegalStateException("SHA-256 is a required JDK algorithm", e);
		}
	}

	/** Maximum compression. */
	static byte[] compress(byte[] encoded) {
		return compress(encoded, java.util.zip.Deflater.BEST_COMPRESSION);
	}

	/**
	 * Fast compression (level 1) — quicker than {@link #compress}, at the cost of larger output.
	 */
	static byte[] compressFast(byte[] encoded) {
		return compress(encoded, java.util.zip.Deflater.BEST_SPEED);
	}

	private static byte[] compress(byte[] encoded, int level) {
		java.util.zip.Deflater deflater = new java.util.zip.Deflater(level);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (java.util.zip.DeflaterOutputStream deflate = new java.util.zip.DeflaterOutputStream(out, deflater)) {
				deflate.write(encoded);
			}
			// Read only after the stream is closed, since closing is what finishes the deflate
			// output.
			return out.toByteArray();
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		} finally {
			// A Deflater passed into DeflaterOutputStream is not ended by close(), so its native
			// memory is released here even on failure.
			deflater.end();
		}
	}

	static DecodedSection decompressAndDecode(byte[] compressed) {
		byte[] raw;
		try (java.util.zip.InflaterInputStream inflater = new java.util.zip.InflaterInputStream(new ByteArrayInputStream(compressed))) {
			raw = inflater.readAllBytes();
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}

		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
			int paletteSize = in.readInt();
			List<String> palette = new ArrayList<>(paletteSize);
			for (int i = 0; i < paletteSize; i++) {
				palette.add(in.readUTF());
			}

			// Any trailing index bytes are ignored here.
			if (paletteSize == 1) {
				// Only one possible state — no indices needed, resolveState will short-circuit.
				return new DecodedSection(palette, null);
			}

			int[] indices = new int[BLOCKS_PER_SECTION];
			for (int i = 0; i < BLOCKS_PER_SECTION; i++) {
				// A blob cut short ends in an EOFException, which is rethrown unchecked.
				indices[i] = in.readUnsignedShort();
			}
			return new DecodedSection(palette, indices);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}
