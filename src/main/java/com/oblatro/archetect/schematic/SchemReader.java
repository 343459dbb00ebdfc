package com.oblatro.archetect.schematic;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.ReportedNbtException;

/**
 * Reads Sponge Schematic v1/v2 ({@code .schem}) files from disk into a {@link SchematicData}.
 *
 * <p>Sponge v3 nests {@code Palette}/{@code BlockData} under a top-level {@code Blocks} tag
 * instead of storing them at the root, so v3 files are rejected by this reader.
 */
public class SchemReader {

    private static final int SUPPORTED_VERSION_MIN = 1;

    private static final int SUPPORTED_VERSION_MAX = 2;

    public static SchematicData read(Path file) throws IOException {
        CompoundTag root;
        // Both exception types become CorruptSchematicException, and the inner cause is passed on
        // when present so the underlying error is the one reported.
        try {
            // unlimitedHeap: schematics can be larger than the usual NBT memory caps.
            root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException | ReportedNbtException e) {
            // Either way the file is not readable as NBT.
            throw new CorruptSchematicException(
                    "Could not read '" + file.getFileName() + "' as gzip-compressed NBT - "
                            + "the file may be truncated, corrupted, or not a schematic at all",
                    e.getCause() != null ? e.getCause() : e);
        }

        // Checked before any layout tag, so a v3 file fails with a version error rather than a
        // missing-Palette error.
        int version = requireInt(root, "Version");
        if (version < SUPPORTED_VERSION_MIN || version > SUPPORTED_VERSION_MAX) {
            throw new UnsupportedSchematicVersionException("Schematic version " + version
                    + " is not supported (this reader handles Sponge Schematic v1/v2; "
                    + "v3 nests Palette/BlockData under a 'Blocks' tag and needs a separate reader path)");
        }

        int dataVersion = requireInt(root, "DataVersion");
        // Stored as TAG_Short and widened to int. The signed short caps each axis at 32767, and
        // any value read as negative fails the check below.
        int width = requireShort(root, "Width");
        int height = requireShort(root, "Height");
        int length = requireShort(root, "Length");
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new InvalidSchematicSchemaException("Invalid dimensions " + width + "x" + height
                    + "x" + length + " - all dimensions must be positive");
        }

        // A long product, since 32767 cubed is about 3.5e13, far beyond int range.
        long totalBlocksLong = (long) width * height * length;
        if (totalBlocksLong > Integer.MAX_VALUE) {
            // SchematicData/PackedBlockArray index blocks with `int`, not `long`. Rejected
            // explicitly rather than silently truncating.
            throw new InvalidSchematicSchemaException("Dimensions " + width + "x" + height + "x" + length
                    + " (" + totalBlocksLong + " blocks) exceed the maximum a single schematic can "
                    + "address (" + Integer.MAX_VALUE + ")");
        }
        int totalBlocks = (int) totalBlocksLong;

        CompoundTag paletteTag = requireCompound(root, "Palette");
        List<String> palette = readPalette(paletteTag);
        int paletteSize = palette.size();

        // PaletteMax is optional; when present it must match the actual palette size.
        Optional<Integer> paletteMax = root.getInt("PaletteMax");
        // An absent PaletteMax is skipped; only a present but differing value is rejected.
        if (paletteMax.isPresent() && paletteMax.get() != paletteSize) {
            throw new CorruptSchematicException("PaletteMax says " + paletteMax.get()
                    + " but the Palette tag actually has " + paletteSize + " entries");
        }

        byte[] rawBlockData = requireByteArray(root, "BlockData");

        // The entry width comes from paletteSize, so every id that passes the decoder's range
        // check fits.
        PackedBlockArray blocks = new PackedBlockArray(totalBlocks, paletteSize);
        decodeVarIntArrayInto(rawBlockData, blocks, paletteSize);

        SchematicData data = new SchematicData(width, height, length, palette, blocks);
        data.setDataVersion(dataVersion);

        // Metadata is optional.
        root.getCompound("Metadata").ifPresent(meta -> {
            meta.getString("Name").ifPresent(data::setName);
            meta.getString("Author").ifPresent(data::setAuthor);
        });

        return data;
    }

    /**
     * Parses the Palette compound (state-string -> integer id) into an index-ordered
     * {@link SchematicData}-style palette list. Ids must densely cover {@code [0, paletteSize)} -
     * validated here rather than trusting VarInt lookups to catch a hole or overlap later.
     */
    private static List<String> readPalette(CompoundTag paletteTag) throws SchematicFormatException {
        // Each key is one entry, so the key count is the palette size that the ids must cover.
        int paletteSize = paletteTag.size();
        if (paletteSize == 0) {
            throw new InvalidSchematicSchemaException("Palette tag is empty - a schematic must define at least one block state");
        }

        String[] idToState = new String[paletteSize];
        for (String key : paletteTag.keySet()) {
            int id = paletteTag.getInt(key)
                    .orElseThrow(() -> new InvalidSchematicSchemaException(
                            "Palette entry '" + key + "' has no integer id (expected TAG_Int)"));
            if (id < 0 || id >= paletteSize) {
                throw new CorruptSchematicException("Palette entry '" + key + "' has id " + id
                        + ", which is out of range for a palette of size " + paletteSize
                        + " (ids must densely cover 0.." + (paletteSize - 1) + ")");
            }
            if (idToState[id] != null) {
                throw new CorruptSchematicException("Palette id " + id + " is used by both '"
                        + idToState[id] + "' and '" + key + "'");
            }
            idToState[id] = key;
        }
        // paletteSize keys with in-range, non-duplicate ids fill every slot, so no separate
        // completeness pass is needed.
        return new ArrayList<>(List.of(idToState));
    }

    /**
     * Decodes the VarInt-encoded {@code BlockData} byte array into {@code target} via
     * {@link PackedBlockArray#set}, validating each id against the palette size. Exactly
     * {@code target.size()} entries are decoded.
     */
    private static void decodeVarIntArrayInto(byte[] raw, PackedBlockArray target, int paletteSize)
            throws CorruptSchematicException {
        int expectedCount = target.size();
        int byteIndex = 0;

        // Exactly one VarInt is decoded per block, in order; each VarInt ends at the first byte
        // whose high bit is clear.
        for (int resultIndex = 0; resultIndex < expectedCount; resultIndex++) {
            int value = 0;
            int position = 0;
            boolean terminated = false;

            // A VarInt is at most 5 bytes; checking this explicitly (rather than only for "ran out
            // of data") also catches a continuation chain that never terminates.
            for (int varintByte = 0; varintByte < 5; varintByte++) {
                if (byteIndex >= raw.length) {
                    throw new CorruptSchematicException("BlockData is truncated: ran out of data while "
                            + "decoding block " + resultIndex + " of " + expectedCount + " expected blocks");
                }
                byte b = raw[byteIndex++];
                // The low seven-bit group comes first: bytes 0x96 0x01 give 0x16 | (0x01 << 7) =
                // 150. A fifth byte is shifted by 28, so its upper bits are lost or land in the
                // sign bit.
                value |= (b & 0x7F) << position;
                if ((b & 0x80) == 0) {
                    terminated = true;
                    break;
                }
                position += 7;
            }
            if (!terminated) {
                throw new CorruptSchematicException("BlockData is corrupt: the varint for block "
                        + resultIndex + " is longer than 5 bytes (continuation bit never cleared)");
            }

            // value < 0 catches a fifth byte that set the sign bit.
            if (value < 0 || value >= paletteSize) {
                throw new CorruptSchematicException("BlockData is corrupt: block " + resultIndex
                        + " references palette id " + value + ", but the palette only has "
                        + paletteSize + " entries (valid range 0.." + (paletteSize - 1) + ")");
            }
            target.set(resultIndex, value);
        }
        // Leftover bytes past the last decoded block are ignored.
    }

    private static short requireShort(CompoundTag tag, String key) throws InvalidSchematicSchemaException {
        // getShort returns an Optional here, so a missing tag becomes a schema error rather than a
        // default value.
        return tag.getShort(key)
                .orElseThrow(() -> new InvalidSchematicSchemaException(
                        "Missing required '" + key + "' tag (expected TAG_Short) - this may not be a "
                                + "valid Sponge Schematic file"));
    }

    private static int requireInt(CompoundTag tag, String key) throws InvalidSchematicSchemaException {
        return tag.getInt(key)
                .orElseThrow(() -> new InvalidSchematicSchemaException(
                        "Missing required '" + key + "' tag (expected TAG_Int) - this may not be a "
                                + "valid Sponge Schematic file"));
    }

    private static CompoundTag requireCompound(CompoundTag tag, String key) throws InvalidSchematicSchemaException {
        return tag.getCompound(key)
                .orElseThrow(() -> new InvalidSchematicSchemaException(
                        "Missing required '" + key + "' tag (expected TAG_Compound) - this may not be a "
                                + "valid Sponge Schematic file, or it may use the newer v3 layout which "
                                + "nests Palette under a 'Blocks' tag"));
    }

    private static byte[] requireByteArray(CompoundTag tag, String key) throws InvalidSchematicSchemaException {
        return tag.getByteArray(key)
                .orElseThrow(() -> new InvalidSchematicSchemaException(
                        "Missing required '" + key + "' tag (expected TAG_Byte_Array) - this may not be a "
                                + "valid Sponge Schematic file"));
    }
}
