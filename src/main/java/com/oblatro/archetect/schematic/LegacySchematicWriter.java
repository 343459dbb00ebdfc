package com.oblatro.archetect.schematic;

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
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Writes a legacy pre-1.13 {@code .schematic} file (short-typed
 * {@code Width}/{@code Height}/{@code Length} + byte-array
 * {@code Blocks}/{@code Data}/optional {@code AddBlocks}, gzip-compressed NBT) -
 * the format {@link LegacySchematicReader} reads.
 *
 * <p>Every palette entry is resolved as a whole state (id + metadata) by
 * inverting the bundled {@code legacy_block_ids.json} table, rather than
 * guessing metadata from block properties.
 */
public class LegacySchematicWriter {

    // Lazily loaded once, on first use: a reverse index (state string ->
    // "<id>:<meta>") over the bundled legacy id table. Several id:meta pairs
    // can decode to the same state string, so the reverse map keeps the FIRST
    // pair encountered rather than the last.
    private static volatile Map<String, String> reverseLegacyBlockIds;

    /**
     * Writes {@code data} to a legacy pre-1.13 {@code .schematic} file.
     *
     * @throws InvalidSchematicSchemaException if the region has gaps, or if any
     *         block state in the palette has no legacy numeric id (the message
     *         names every such state)
     * @throws IllegalArgumentException if any dimension is not between 1 and
     *         {@link Short#MAX_VALUE} (the legacy format's
     *         {@code Width}/{@code Height}/{@code Length} tags are signed shorts)
     * @throws IOException if the file cannot be written
     */
    public static void write(SchematicData data, Path file) throws IOException {
        int width = data.getWidth();
        int height = data.getHeight();
        int length = data.getLength();

        // Checked before palette resolution, so an out-of-range size is reported even when the
        // palette also has unmapped states.
        if (width <= 0 || width > Short.MAX_VALUE
                || height <= 0 || height > Short.MAX_VALUE
                || length <= 0 || length > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Dimensions " + width + "x" + height + "x" + length
                    + " don't fit in the legacy .schematic format's short-typed Width/Height/Length tags");
        }

        List<String> palette = data.getPalette();
        int[] legacyIds = new int[palette.size()];
        int[] legacyMetas = new int[palette.size()];
        // Throws before any array is allocated or the file is touched, so a rejected write creates
        // no file.
        resolveLegacyIds(palette, legacyIds, legacyMetas);

        // One entry per position, e.g. 4x4x4 = 64 bytes each for Blocks and Data.
        int total = width * height * length;
        // AddBlocks is only emitted when some palette id exceeds 255; otherwise the tag is omitted
        // entirely.
        boolean needsAddBlocks = usesIdsAbove255(legacyIds);

        byte[] blocksArr = new byte[total];
        byte[] dataArr = new byte[total];
        // Two 4-bit nibbles per byte, rounded up, e.g. 27 blocks need 14 bytes.
        byte[] addBlocksArr = needsAddBlocks ? new byte[(total + 1) / 2] : null;

        // Fill in the format's own Y -> Z -> X ordering.
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    // Y-major, then Z, then X, e.g. width 4, length 4, (x 1, y 2, z 3) gives
                    // (2*4+3)*4+1 = 45.
                    int i = (y * length + z) * width + x;
                    int paletteId = data.getPaletteIndex(x, y, z);
                    int legacyId = legacyIds[paletteId];

                    // Low 8 bits of the id; anything above goes to AddBlocks.
                    blocksArr[i] = (byte) legacyId;
                    dataArr[i] = (byte) legacyMetas[paletteId];
                    if (addBlocksArr != null) {
                        // e.g. id 300 = 0x12C stores 0x2C in Blocks and nibble 1 in AddBlocks.
                        writeAddBlockNibble(addBlocksArr, i, (legacyId >> 8) & 0xF);
                    }
                }
            }
        }

        CompoundTag root = new CompoundTag();
        root.putShort("Width", (short) width);
        root.putShort("Height", (short) height);
        root.putShort("Length", (short) length);
        root.putString("Materials", "Alpha");
        root.putByteArray("Blocks", blocksArr);
        root.putByteArray("Data", dataArr);
        if (addBlocksArr != null) {
            root.putByteArray("AddBlocks", addBlocksArr);
        }
        // TileEntities/Entities are not written.

        NbtIo.writeCompressed(root, file);
    }

    /**
     * Resolves every palette entry to a full legacy id + metadata pair, in a
     * single pass, splitting the table's "<id>:<meta>" value at the colon.
     *
     * @throws InvalidSchematicSchemaException if the palette contains the
     *         unspecified (gap) state, or if any palette entry has no legacy
     *         representation - in that case every such state is named at once
     */
    private static void resolveLegacyIds(List<String> palette, int[] legacyIds, int[] legacyMetas)
            throws InvalidSchematicSchemaException {
        Map<String, String> reverse = reverseLegacyBlockIds();
        List<String> unmapped = new ArrayList<>();
        boolean hasUnspecified = false;

        // Palette position equals array index, so getPaletteIndex values index legacyIds and
        // legacyMetas directly.
        for (int id = 0; id < palette.size(); id++) {
            String stateString = palette.get(id);

            if (SchematicData.UNSPECIFIED.equals(stateString)) {
                // A position with no captured block; this format can't
                // represent a gap, so it is reported after the scan.
                hasUnspecified = true;
                continue;
            }

            // Exact string lookup: the state string must equal a table value character for
            // character.
            String idMeta = reverse.get(stateString);
            if (idMeta == null) {
                unmapped.add(stateString);
                continue;
            }
            // Values have the form "<id>:<meta>", e.g. "76:1" gives id 76, meta 1.
            int colon = idMeta.indexOf(':');
            legacyIds[id] = Integer.parseInt(idMeta.substring(0, colon));
            legacyMetas[id] = Integer.parseInt(idMeta.substring(colon + 1));
        }

        // Gaps are reported before unmapped states, so a palette with both produces only the gap
        // message.
        if (hasUnspecified) {
            throw new InvalidSchematicSchemaException(
                    "This region has gaps - some positions weren't currently loaded and weren't in the chunk cache,"
                    + " so nothing was captured there. The legacy .schematic format can't represent a gap (every"
                    + " position must be a real block). Revisit those areas so they're captured, or save as .schem"
                    + " or .litematic instead, which can represent a gap without losing anything.");
        }

        if (!unmapped.isEmpty()) {
            throw new InvalidSchematicSchemaException(
                    unmapped.size() + " block state(s) have no legacy (pre-1.13 numeric id) representation and"
                    + " can't be saved as a .schematic - either the block didn't exist before 1.13, or it uses a"
                    + " property combination legacy metadata can't encode: " + String.join(", ", unmapped));
        }
    }

    private static boolean usesIdsAbove255(int[] legacyIds) {
        for (int legacyId : legacyIds) {
            if (legacyId > 255) return true;
        }
        return false;
    }

    /**
     * ORs a block's high 4 id bits into the {@code AddBlocks} array: even block
     * indices use the upper nibble of their byte, odd indices the lower one.
     * The array starts zero-filled, so a high nibble of 0 is skipped.
     */
    private static void writeAddBlockNibble(byte[] addBlocksArr, int blockIndex, int highNibble) {
        if (highNibble == 0) return;

        // e.g. index 4 sets the upper nibble of byte 2; index 5 sets the lower nibble of the same
        // byte.
        int byteIndex = blockIndex >> 1;
        if ((blockIndex & 1) == 0) {
            addBlocksArr[byteIndex] |= (byte) (highNibble << 4);
        } else {
            addBlocksArr[byteIndex] |= (byte) highNibble;
        }
    }

    /**
     * Double-checked locking on a volatile field: concurrent first calls build the map once, and
     * later calls skip the lock.
     */
    private static Map<String, String> reverseLegacyBlockIds() {
        Map<String, String> loaded = reverseLegacyBlockIds;
        if (loaded == null) {
            synchronized (LegacySchematicWriter.class) {
                loaded = reverseLegacyBlockIds;
                if (loaded == null) {
                    loaded = buildReverseMap();
                    reverseLegacyBlockIds = loaded;
                }
            }
        }
        return loaded;
    }

    private static Map<String, String> buildReverseMap() {
        String resourcePath = "/data/archetect/legacy/legacy_block_ids.json";
        try (InputStream in = LegacySchematicWriter.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                // Unchecked, so it reaches write() callers as a runtime exception rather than an
                // IOException.
                throw new IllegalStateException("Bundled resource '" + resourcePath
                        + "' is missing from the mod jar");
            }
            JsonObject obj = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, String> reverse = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                // Gson keeps document order, so the first id:meta pair in the file wins for a
                // shared state string.
                reverse.putIfAbsent(entry.getValue().getAsString(), entry.getKey());
            }
            return reverse;
        } catch (IOException e) {
            // The field stays null after a load failure, so the next call tries to load again.
            throw new IllegalStateException("Failed to load bundled resource '" + resourcePath + "'", e);
        }
    }
}
