/*
 * Parses a gzip-compressed NBT .archetect file into a SchematicData, checking each tag before it
 * is used. read drives the flow: decompress, check ArchetectVersion against the supported range,
 * validate the short dimensions and their product, rebuild the palette from its string-to-id map,
 * then decode BlockData VarInts into a PackedBlockArray sized to width*height*length. The optional
 * Metadata and Entities tags are applied to the result only when they are present. The static
 * helpers share no state and report each structural problem as a specific exception naming the
 * offending tag or entry.
 */
package com.oblatro.archetect.schematic;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.ReportedNbtException;

/**
 * Reads the {@code .archetect} format back into a {@link SchematicData} - the inverse of
 * {@link ArchetectFormatWriter}.
 *
 * <p>Every structural assumption embedded in a parsed file is explicitly checked before it's
 * trusted, so a malformed file fails with a specific {@link SchematicFormatException} instead of
 * silently loading a wrong or partial schematic.
 */
public class ArchetectFormatReader {

    // Range of ArchetectVersion values this reader understands
    private static final int SUPPORTED_VERSION_MIN = 1;
    /**
     * Both bounds equal 1, so read only accepts version 1 files.
     */
    private static final int SUPPORTED_VERSION_MAX = 1;

    /**
     * Throws rather than returning partial data. The result is built from a freshly allocated
     * palette list and block array.
     */
    public static SchematicData read(Path file) throws IOException {
        CompoundTag root;
        try {
            // unlimitedHeap applies no accounting limit to the decoded NBT, so the whole
            // decompressed tree is loaded into memory.
            root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException | ReportedNbtException e) {
            // either the gzip layer or the NBT content couldn't be read
            throw new CorruptSchematicException(
                    "Could not read '" + file.getFileName() + "' as gzip-compressed NBT - the file may be truncated, corrupted, or not a schematic at all",
                    e.getCause() != null ? e.getCause() : e);
        }

        int version = requireInt(root, "ArchetectVersion");
        if (version < SUPPORTED_VERSION_MIN || version > SUPPORTED_VERSION_MAX) {
            throw new UnsupportedSchematicVersionException("Archetect format version " + version
                    + " is not supported by this reader (handles v" + SUPPORTED_VERSION_MIN + "-v" + SUPPORTED_VERSION_MAX + ")");
        }

        int dataVersion = requireInt(root, "DataVersion");

        // getShort yields a signed short widened to int, so a negative stored value stays negative
        // here and fails the positivity check below.
        int width = requireShort(root, "Width");
        int height = requireShort(root, "Height");
        int length = requireShort(root, "Length");
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new InvalidSchematicSchemaException(
                    "Invalid dimensions " + width + "x" + height + "x" + length + " - all dimensions must be positive");
        }

        // Multiplying in long avoids int overflow. For example, 2000x2000x600 gives 2,400,000,000,
        // which would wrap negative as an int but is rejected here because it is above
        // Integer.MAX_VALUE.
        long totalBlocksLong = (long) width * height * length;
        if (totalBlocksLong > Integer.MAX_VALUE) {
            throw new InvalidSchematicSchemaException("Dimensions " + width + "x" + height + "x" + length
                    + " (" + totalBlocksLong + " blocks) exceed the maximum a single schematic can address ("
                    + Integer.MAX_VALUE + ")");
        }
        int totalBlocks = (int) totalBlocksLong;

        CompoundTag paletteTag = requireCompound(root, "Palette");
        // readPalette also guarantees a non-empty list, so paletteSize is at least 1 for the range
        // checks that follow.
        List<String> palette = readPalette(paletteTag);
        int paletteSize = palette.size();

        // PaletteMax is redundant metadata - cross-checked against the actual Palette tag as an
        // extra integrity signal, but a missing one is tolerated
        Optional<Integer> paletteMax = root.getInt("PaletteMax");
        // A mismatch is rejected, for example PaletteMax 5 against a Palette with 4 keys.
        if (paletteMax.isPresent() && paletteMax.get() != paletteSize) {
            throw new CorruptSchematicException("PaletteMax says " + paletteMax.get()
                    + " but the Palette tag actually has " + paletteSize + " entries");
        }

        byte[] rawBlockData = requireByteArray(root, "BlockData");
        // The capacity comes from the validated dimensions, so BlockData must hold at least
        // totalBlocks VarInts for decoding to complete.
        PackedBlockArray blocks = new PackedBlockArray(totalBlocks, paletteSize);
        decodeVarIntArrayInto(rawBlockData, blocks, paletteSize);

        SchematicData data = new SchematicData(width, height, length, palette, blocks);
        // kept as-is, never validated against anything
        data.setDataVersion(dataVersion);

        // Name and Author are set only when present, so a missing one leaves whatever
        // SchematicData holds by default.
        root.getCompound("Metadata").ifPresent(meta -> {
            meta.getString("Name").ifPresent(data::setName);
            meta.getString("Author").ifPresent(data::setAuthor);
        });

        // an absent "Entities" tag is tolerated the same way an absent PaletteMax is
        Optional<ListTag> entitiesTag = root.getList("Entities");
        if (entitiesTag.isPresent()) {
            data.setEntities(readEntities(entitiesTag.get()));
        }

        return data;
    }

    private static List<CapturedEntity> readEntities(ListTag entitiesTag) throws InvalidSchematicSchemaException {
        List<CapturedEntity> entities = new ArrayList<>(entitiesTag.size());
        for (int i = 0; i < entitiesTag.size(); i++) {
            // getCompoundOrEmpty turns a non-compound element into an empty tag, which then fails
            // the Id check below.
            CompoundTag entry = entitiesTag.getCompoundOrEmpty(i);
            // entities.size() equals i here because every earlier iteration added exactly one
            // entity, so the messages give the entry's position.
            String id = entry.getString("Id")
                    .orElseThrow(() -> new InvalidSchematicSchemaException("Entities entry " + entities.size() + " is missing 'Id'"));
            ListTag pos = entry.getList("Pos")
                    .orElseThrow(() -> new InvalidSchematicSchemaException("Entities entry " + entities.size() + " ('" + id + "') is missing 'Pos'"));
            if (pos.size() != 3) {
                throw new InvalidSchematicSchemaException("Entities entry " + entities.size() + " ('" + id + "') has a 'Pos' list of size " + pos.size() + ", expected 3");
            }
            // The size check guarantees three elements, so the 0.0 fallback applies only to an
            // element that is not a double.
            double x = pos.getDoubleOr(0, 0.0);
            double y = pos.getDoubleOr(1, 0.0);
            double z = pos.getDoubleOr(2, 0.0);
            // Yaw and Pitch default to 0 when absent, and Nbt defaults to an empty compound.
            float yaw = entry.getFloatOr("Yaw", 0f);
            float pitch = entry.getFloatOr("Pitch", 0f);
            CompoundTag nbt = entry.getCompoundOrEmpty("Nbt");
            entities.add(new CapturedEntity(id, x, y, z, yaw, pitch, nbt));
        }
        return entities;
    }

    private static List<String> readPalette(CompoundTag paletteTag) throws SchematicFormatException {
        // The keys are block state strings and the values are their ids, the reverse of the list
        // this method returns.
        java.util.Set<String> keys = paletteTag.keySet();
        int paletteSize = keys.size();
        if (paletteSize == 0) {
            throw new InvalidSchematicSchemaException("Palette tag is empty - a schematic must define at least one block state");
        }

        // ids must densely cover 0..paletteSize-1 with no id used twice
        String[] idToState = new String[paletteSize];
        // Iteration order does not matter, because each key is placed at its own id.
        for (String key : keys) {
            int id = paletteTag.getInt(key)
                    .orElseThrow(() -> new InvalidSchematicSchemaException("Palette entry '" + key + "' has no integer id (expected TAG_Int)"));
            if (id < 0 || id >= paletteSize) {
                throw new CorruptSchematicException("Palette entry '" + key + "' has id " + id + ", which is out of range for a palette of size " + paletteSize + " (ids must densely cover 0.." + (paletteSize - 1) + ")");
            }
            if (idToState[id] != null) {
                throw new CorruptSchematicException("Palette id " + id + " is used by both '" + idToState[id] + "' and '" + key + "'");
            }
            idToState[id] = key;
        }
        // With exactly paletteSize keys, distinct in-range ids fill every slot, so no null remains
        // for List.of to reject, and the ArrayList copy makes the result mutable. For example,
        // {air:0, stone:1} becomes [air, stone].
        return new ArrayList<>(List.of(idToState));
    }

    private static void decodeVarIntArrayInto(byte[] raw, PackedBlockArray target, int paletteSize)
            throws CorruptSchematicException {
        int expectedCount = target.size();
        int byteIndex = 0;
        // Reads exactly one VarInt per block, consuming raw from the front and carrying byteIndex
        // across blocks.
        for (int resultIndex = 0; resultIndex < expectedCount; resultIndex++) {
            int value = 0;
            int shift = 0;
            boolean terminated = false;
            // a Mojang VarInt is at most 5 bytes (32-bit value, 7 usable bits per byte)
            for (int varintByte = 0; varintByte < 5; varintByte++) {
                if (byteIndex >= raw.length) {
                    throw new CorruptSchematicException("BlockData is truncated: ran out of data while decoding block "
                            + resultIndex + " of " + expectedCount + " expected blocks");
                }
                byte b = raw[byteIndex++];
                // Each byte contributes its low seven bits, lowest group first. For example, bytes
                // 0xAC then 0x02 give 0x2C | (0x02 << 7) = 44 + 256 = 300.
                value |= (b & 0x7F) << shift;
                // A clear high bit marks the last byte of this VarInt.
                if ((b & 0x80) == 0) {
                    terminated = true;
                    break;
                }
                shift += 7;
            }
            if (!terminated) {
                throw new CorruptSchematicException("BlockData is corrupt: the varint for block " + resultIndex
                        + " is longer than 5 bytes (continuation bit never cleared)");
            }
            // On a fifth byte the shift is 28, so its upper bits can land in the sign bit. value <
            // 0 catches such results along with ids past the end of the palette.
            if (value < 0 || value >= paletteSize) {
                throw new CorruptSchematicException("BlockData is corrupt: block " + resultIndex
                        + " references palette id " + value + ", but the palette only has " + paletteSize
                        + " entries (valid range 0.." + (paletteSize - 1) + ")");
            }
            // Only ids already checked against the palette are stored, so every block resolves to
            // a palette entry.
            target.set(resultIndex, value);
        }
    }

    // ---- Required-tag accessors: fail loudly with a specific message if missing or wrong-typed, instead
    // of ever propagating a null/default that could silently corrupt anything downstream ----

    private static short requireShort(CompoundTag tag, String key) throws InvalidSchematicSchemaException {
        return tag.getShort(key)
                .orElseThrow(() -> new InvalidSchematicSchemaException("Missing required '" + key + "' tag (expected TAG_Short) - this may not be a valid .archetect file"));
    }

    private static int requireInt(CompoundTag tag, String key) throws InvalidSchematicSchemaException {
        return tag.getInt(key)
                .orElseThrow(() -> new InvalidSchematicSchemaException("Missing required '" + key + "' tag (expected TAG_Int) - this may not be a valid .archetect file"));
    }

    private static CompoundTag requireCompound(CompoundTag tag, String key) throws InvalidSchematicSchemaException {
        return tag.getCompound(key)
                .orElseThrow(() -> new InvalidSchematicSchemaException("Missing required '" + key + "' tag (expected TAG_Compound) - this may not be a valid .archetect file"));
    }

    private static byte[] requireByteArray(CompoundTag tag, String key) throws InvalidSchematicSchemaException {
        return tag.getByteArray(key)
                .orElseThrow(() -> new InvalidSchematicSchemaException("Missing required '" + key + "' tag (expected TAG_Byte_Array) - this may not be a valid .archetect file"));
    }
}
