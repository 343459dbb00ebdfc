package com.oblatro.archetect.schematic;

import com.oblatro.archetect.Archetect;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.ReportedNbtException;

/**
 * Reads the legacy MCEdit/WorldEdit {@code .schematic} format - a gzip-compressed NBT compound
 * used by Minecraft 1.2 through 1.12 - and converts it to the modern intermediate
 * {@link SchematicData} representation (real block-state strings instead of numeric ids).
 *
 * <h2>Format ({@code Materials} {@code "Alpha"})</h2>
 * <ul>
 *   <li>Root tags: {@code TAG_Byte_Array Blocks} (8-bit id per block), {@code TAG_Byte_Array Data}
 *       (one byte per block, low 4 bits used as metadata), optional {@code TAG_Byte_Array AddBlocks}
 *       (extra high id bits, two nibbles per byte), and {@code TAG_Short Width/Height/Length}.
 *       Entities are not converted.</li>
 *   <li>Full id: {@code Blocks[i] & 0xFF}, or'd with the {@code AddBlocks} nibble {@code << 8} when
 *       present.</li>
 * </ul>
 *
 * <p>Only the {@code Materials} tag is checked for version support; {@code DataVersion} is not read.
 *
 * <h2>Metadata fallback</h2>
 * A {@code (block id, metadata)} pair with no exact entry in {@code legacy_block_ids.json} falls back
 * to that block id's lowest-numbered known metadata variant ({@link #lowestKnownMetadataVariant}) -
 * "correct block, possibly-wrong variant". Each distinct fallback pair is logged once as a warning.
 *
 * <p>The legacy id-to-block-state mapping table is loaded lazily once from the bundled
 * {@code legacy_block_ids.json} and cached.
 */
public class LegacySchematicReader {

    /** Lazily loaded once, cached for the rest of the JVM's lifetime. */
    private static volatile Map<String, String> legacyBlockIds;

    /**
     * Only dimensions, palette and blocks are produced; entities and DataVersion are ignored.
     */
    public static SchematicData read(Path file) throws IOException {
        CompoundTag root;
        try {
            // unlimitedHeap places no size cap on the decoded NBT, so file size is bounded only by
            // memory.
            root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException | ReportedNbtException e) {
            throw new CorruptSchematicException(
                    "Could not read '" + file.getFileName() + "' as gzip-compressed NBT"
                            + " - the file may be truncated, corrupted, or not a schematic at all",
                    e.getCause() != null ? e.getCause() : e);
        }

        // A missing Materials tag is treated as Alpha.
        String materials = root.getStringOr("Materials", "Alpha");
        if (!materials.equals("Alpha")) {
            throw new UnsupportedSchematicVersionException(
                    "Legacy schematic declares Materials '" + materials + "'"
                            + " - only 'Alpha' (the post-Classic numeric block id scheme used by Minecraft"
                            + " 1.2-1.12) is supported; 'Classic'/'Pocket' use a different, incompatible id scheme");
        }

        // Read as shorts, so each side is at most 32767; negative values are rejected just below.
        int width = requireShort(root, "Width");
        int height = requireShort(root, "Height");
        int length = requireShort(root, "Length");
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new InvalidSchematicSchemaException(
                    "Invalid dimensions " + width + "x" + height + "x" + length + " - all dimensions must be positive");
        }
        // Multiplied in long: 2048x2048x1024 = 4294967296, which would wrap to 0 in int.
        long totalLong = (long) width * height * length;
        if (totalLong > Integer.MAX_VALUE) {
            throw new InvalidSchematicSchemaException(
                    "Dimensions " + width + "x" + height + "x" + length + " (" + totalLong + " blocks) exceed the maximum"
                            + " a single schematic can address (2147483647)");
        }
        int total = (int) totalLong;

        byte[] blocksArr = requireByteArray(root, "Blocks");
        byte[] dataArr = requireByteArray(root, "Data");
        // Exact lengths keep index i valid in both arrays for every block in the loop.
        if (blocksArr.length != total) {
            throw new CorruptSchematicException("'Blocks' has " + blocksArr.length + " entries, expected exactly "
                    + total + " for " + width + "x" + height + "x" + length);
        }
        if (dataArr.length != total) {
            throw new CorruptSchematicException("'Data' has " + dataArr.length + " entries, expected exactly "
                    + total + " for " + width + "x" + height + "x" + length);
        }
        // Optional; when it is absent, ids stay within 0-255.
        byte[] addBlocksArr = root.getByteArray("AddBlocks").orElse(null);

        Map<String, String> idMapping = legacyBlockIds();

        Map<String, Integer> paletteIds = new HashMap<>();
        List<String> palette = new ArrayList<>();
        int[] rawIndices = new int[total];

        // Distinct unmapped "id:meta" pairs already logged, so each is warned about only once.
        Set<String> loggedFallbacks = new HashSet<>();

        for (int i = 0; i < total; i++) {
            // The mask undoes sign extension, so ids 128-255 do not come out negative.
            int blockId = blocksArr[i] & 0xFF;
            if (addBlocksArr != null) {
                // Two blocks share each AddBlocks byte, even index taking the high nibble and odd
                // the low. For example, byte 0x3A gives block 0 high bits 3 and block 1 high bits
                // 10, so block 0's id is (3 << 8) | Blocks[0].
                int nibbleByteIndex = i >> 1;
                // A short AddBlocks array leaves the remaining blocks without high bits rather
                // than failing.
                if (nibbleByteIndex < addBlocksArr.length) {
                    int nibble = (i & 1) == 0
                            ? (addBlocksArr[nibbleByteIndex] >> 4) & 0xF
                            : addBlocksArr[nibbleByteIndex] & 0xF;
                    blockId |= nibble << 8;
                }
            }
            // Only the low 4 bits count; higher bits in Data are ignored.
            int meta = dataArr[i] & 0xF;

            String stateString = idMapping.get(blockId + ":" + meta);
            if (stateString == null) {
                stateString = lowestKnownMetadataVariant(idMapping, blockId);
                if (stateString == null) {
                    throw new InvalidSchematicSchemaException(
                            "Legacy block id " + blockId + " with metadata " + meta + " (block index " + i
                                    + ") has no known modern block-state mapping");
                }

                // Warn on the first hit of each distinct unmapped pair only.
                if (loggedFallbacks.add(blockId + ":" + meta)) {
                    Archetect.LOGGER.warn(
                            "[LegacySchematicReader] block id {} has no mapping for metadata {}"
                                    + " - substituting '{}' (that block id's lowest known metadata variant);"
                                    + " verify this block visually after loading",
                            blockId, meta, stateString);
                }
            }

            // Palette order is order of first appearance by index, so the same file always yields
            // the same palette.
            Integer paletteId = paletteIds.get(stateString);
            if (paletteId == null) {
                paletteId = palette.size();
                palette.add(stateString);
                paletteIds.put(stateString, paletteId);
            }
            rawIndices[i] = paletteId;
        }

        // A second pass is needed because the packed array takes the final palette size at
        // construction, known only after every block is mapped.
        PackedBlockArray blocks = new PackedBlockArray(total, palette.size());
        for (int i = 0; i < total; i++) {
            blocks.set(i, rawIndices[i]);
        }

        return new SchematicData(width, height, length, palette, blocks);
    }

    /**
     * The fallback for an unmapped exact {@code (blockId, meta)} pair: the mapping whose key has the
     * same {@code blockId} prefix and the lowest numeric {@code meta} suffix. Returns {@code null}
     * only when no entry for this block id exists at all.
     */
    private static String lowestKnownMetadataVariant(Map<String, String> idMapping, int blockId) {
        // The trailing colon stops id 1 from matching keys for ids 12 or 100.
        String prefix = blockId + ":";
        int bestMeta = Integer.MAX_VALUE;
        String best = null;
        // Full scan of the table, repeated on every unmapped lookup, even for pairs already
        // logged.
        for (Map.Entry<String, String> entry : idMapping.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            int meta;
            try {
                meta = Integer.parseInt(key.substring(prefix.length()));
            } catch (NumberFormatException e) {
                continue;
            }
            if (meta < bestMeta) {
                bestMeta = meta;
                best = entry.getValue();
            }
        }
        return best;
    }

    private static Map<String, String> legacyBlockIds() {
        // Double-checked locking. The volatile field makes a non-null read also see the fully
        // built map, and the local keeps the fast path to one volatile read.
        Map<String, String> loaded = legacyBlockIds;
        if (loaded == null) {
            synchronized (LegacySchematicReader.class) {
                loaded = legacyBlockIds;
                if (loaded == null) {
                    // If loading throws, the field stays null and the next call retries.
                    loaded = loadLegacyBlockIds();
                    legacyBlockIds = loaded;
                }
            }
        }
        return loaded;
    }

    private static Map<String, String> loadLegacyBlockIds() {
        String resourcePath = "/data/archetect/legacy/legacy_block_ids.json";
        try (InputStream in = LegacySchematicReader.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalStateException("Bundled resource '" + resourcePath + "' is missing from the mod jar");
            }
            // Values are expected to be JSON strings; the file root must be an object.
            JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, String> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                map.put(entry.getKey(), entry.getValue().getAsString());
            }
            return map;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load bundled resource '" + resourcePath + "'", e);
        }
    }

    private static short requireShort(CompoundTag tag, String key) throws InvalidSchematicSchemaException {
        return tag.getShort(key).orElseThrow(() -> new InvalidSchematicSchemaException(
                "Missing required '" + key + "' tag (expected TAG_Short)"
                        + " - this may not be a valid legacy .schematic file"));
    }

    private static byte[] requireByteArray(CompoundTag tag, String key) throws InvalidSchematicSchemaException {
        return tag.getByteArray(key).orElseThrow(() -> new InvalidSchematicSchemaException(
                "Missing required '" + key + "' tag (expected TAG_Byte_Array)"
                        + " - this may not be a valid legacy .schematic file"));
    }
}
