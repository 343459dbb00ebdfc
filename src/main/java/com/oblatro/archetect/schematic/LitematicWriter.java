package com.oblatro.archetect.schematic;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

/**
 * Writes a {@link SchematicData} out to a Litematica {@code .litematic} file, as a single region
 * named {@code "Main"}. The output can be read back through {@link LitematicReader#read}.
 *
 * <p>{@link SchematicData} carries only dimensions, a palette of state-strings, the actual block
 * placements, a data version, and a name/author pair - it has no embedded NBT for tile entities,
 * entities, or block ticks. So this writer emits only the metadata and the block data of the
 * region.
 *
 * <p>The block-state storage layout this emits uses a minimum of 2 bits per entry with tight bit
 * packing - entries freely cross {@code long} boundaries.
 *
 * <p>Only a single region is written.
 */
public class LitematicWriter {

    /** The {@code Version} this writer emits into output files. */
    private static final int LITEMATIC_VERSION = 5;

    /** Region name used in output files. */
    private static final String REGION_NAME = "Main";

    /**
     * Writes {@code data} to {@code file} as a gzip-compressed Litematica NBT file.
     *
     * @throws IllegalArgumentException if {@code data}'s footprint exceeds what a single region can
     *         hold (see {@link SchematicData}).
     */
    public static void write(SchematicData data, Path file) throws IOException {
        // Multiplied as long: 2000 x 256 x 5000 = 2,560,000,000 would overflow an int before the
        // check below could see it.
        int width = data.getWidth();
        int height = data.getHeight();
        int length = data.getLength();
        List<String> palette = data.getPalette();
        long volume = (long) width * height * length;

        // The total volume must fit in a single `int` so that the packed block array can be
        // allocated and indexed.
        if (volume > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Dimensions " + width + "x" + height + "x" + length
                    + " are too large to write as a single .litematic region");
        }

        CompoundTag root = new CompoundTag();
        root.putInt("Version", LITEMATIC_VERSION);
        root.putInt("MinecraftDataVersion", data.getDataVersion());
        root.put("Metadata", buildMetadata(data, width, height, length, volume));

        CompoundTag region = new CompoundTag();
        region.put("Position", coordTag(0, 0, 0));
        region.put("Size", coordTag(width, height, length));
        region.put("BlockStatePalette", buildPaletteTag(palette));
        // The bit width is derived from palette.size(), so every palette index in data must be
        // below it; larger values are cut down by the mask in setPackedEntry.
        region.putLongArray("BlockStates", encodeBlockStates(data, palette.size(), volume));

        CompoundTag regions = new CompoundTag();
        regions.put(REGION_NAME, region);
        root.put("Regions", regions);

        NbtIo.writeCompressed(root, file);
    }

    private static CompoundTag buildMetadata(SchematicData data, int width, int height, int length,
            long volume) {
        CompoundTag metadata = new CompoundTag();
        metadata.putString("Name", data.getName());
        metadata.putString("Author", data.getAuthor());
        metadata.putString("Description", "");  // SchematicData has no description field to preserve
        metadata.putInt("RegionCount", 1);
        metadata.putLong("TotalVolume", volume);
        metadata.putLong("TotalBlocks", countNonAirBlocks(data));
        long now = System.currentTimeMillis();
        metadata.putLong("TimeCreated", now);
        metadata.putLong("TimeModified", now);
        metadata.put("EnclosingSize", coordTag(width, height, length));
        return metadata;
    }

    /**
     * Counts blocks whose palette string is not exactly {@code minecraft:air} (air with state
     * properties counts as non-air).
     */
    private static long countNonAirBlocks(SchematicData data) {
        List<String> palette = data.getPalette();
        // Only the first exact "minecraft:air" entry counts as air; a second identical entry would
        // be counted as non-air.
        int airId = palette.indexOf("minecraft:air");
        if (airId < 0) {
            // No exact minecraft:air entry in the palette at all - nothing can be air.
            return data.getBlocks().size();
        }
        int[] counts = data.countByPaletteIndex();
        long total = 0;
        for (int i = 0; i < counts.length; i++) {
            if (i != airId) {
                total += counts[i];
            }
        }
        return total;
    }

    private static CompoundTag coordTag(int x, int y, int z) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", x);
        tag.putInt("y", y);
        tag.putInt("z", z);
        return tag;
    }

    private static ListTag buildPaletteTag(List<String> palette) {
        ListTag paletteTag = new ListTag();
        for (String stateString : palette) {
            CompoundTag entry = new CompoundTag();
            // Splits at the first '[' and assumes the last character is the closing ']'.
            // "minecraft:oak_stairs[facing=north,half=top]" gives Name "minecraft:oak_stairs" and
            // Properties {facing: north, half: top}.
            int bracket = stateString.indexOf('[');
            if (bracket < 0) {
                entry.putString("Name", stateString);
            } else {
                entry.putString("Name", stateString.substring(0, bracket));
                CompoundTag props = new CompoundTag();
                String propsPart = stateString.substring(bracket + 1, stateString.length() - 1);
                // "name[]" still gets an empty Properties compound.
                if (!propsPart.isEmpty()) {
                    for (String pair : propsPart.split(",")) {
                        int eq = pair.indexOf('=');
                        props.putString(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
                entry.put("Properties", props);
            }
            paletteTag.add(entry);
        }
        return paletteTag;
    }

    /**
     * Packs every block's palette index into a {@code long[]} using Litematica's tight bit-packed
     * format: {@code max(2, ceil(log2(paletteSize)))} bits per entry, where an entry's bits may span
     * a {@code long} boundary rather than being padded to the next one. Entries are laid out in
     * {@code y, z, x} order (x innermost).
     */
    private static long[] encodeBlockStates(SchematicData data, int paletteSize, long volume) {
        int width = data.getWidth();
        int height = data.getHeight();
        int length = data.getLength();
        // Bits for the largest index, never fewer than 2. A palette of 20 has largest index 19,
        // which needs 5 bits. With 1 entry the inner max(1, ...) avoids 0 bits, and the outer max
        // raises the result to 2.
        int bitsPerEntry = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1)));
        // Ceiling of total bits over 64. For 17x17x17 at 5 bits, 4913 * 5 = 24565 bits, and (24565
        // + 63) / 64 = 384 longs. The int cast holds because volume is at most Integer.MAX_VALUE
        // and bitsPerEntry at most 31.
        long longCount = (volume * bitsPerEntry + 63) / 64;
        long[] longs = new long[(int) longCount];

        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    // The y, z, x order with x innermost, computed in long like the volume.
                    long index = ((long) y * length + z) * width + x;
                    setPackedEntry(longs, bitsPerEntry, index, data.getPaletteIndex(x, y, z));
                }
            }
        }
        return longs;
    }

    /**
     * Writes {@code value} into entry {@code index} of {@code longs}, given each entry is
     * {@code bitsPerEntry} bits wide and is free to straddle two adjacent longs, including the carry
     * from the high end of one long into the low bits of the next when an entry crosses a boundary.
     */
    private static void setPackedEntry(long[] longs, int bitsPerEntry, long index, int value) {
        long maxEntryValue = (1L << bitsPerEntry) - 1;
        // Masking keeps an oversized value from spilling into neighbouring entries.
        long maskedValue = value & maxEntryValue;
        // Example at 5 bits, index 12: startOffset is 60, so the entry occupies bits 60..63 of
        // long 0 and bit 0 of long 1; startArrIndex is 0 and endArrIndex is 1.
        long startOffset = index * bitsPerEntry;
        int startArrIndex = (int) (startOffset >> 6);
        int endArrIndex = (int) (((index + 1) * bitsPerEntry - 1) >> 6);
        int startBitOffset = (int) (startOffset & 0x3F);

        // Clear the entry's bit range in the first long, then write the value into it.
        longs[startArrIndex] = (longs[startArrIndex] & ~(maxEntryValue << startBitOffset))
                | (maskedValue << startBitOffset);

        // Reached only for a straddling entry; the first write's shift dropped the bits that did
        // not fit. In the index-12 example endOffset is 4 bits already written, bitsWrittenInEnd
        // is 1, and bit 0 of long 1 receives value >>> 4.
        if (startArrIndex != endArrIndex) {
            int endOffset = 64 - startBitOffset;
            int bitsWrittenInEnd = bitsPerEntry - endOffset;
            // Shift the value's high bits (beyond the first long) down to bit 0, then preserve the top
            // of the existing long while writing these bits into its low bits.
            longs[endArrIndex] = ((longs[endArrIndex] >>> bitsWrittenInEnd) << bitsWrittenInEnd)
                    | (maskedValue >>> endOffset);
        }
    }
}
