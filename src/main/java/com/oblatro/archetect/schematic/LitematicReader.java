/*
 * Parses a gzip-compressed NBT litematic file into one SchematicData. It validates the root and
 * each region, decodes every region's bit-packed palette indices, and copies them into a single
 * merged grid. read runs in two passes: the first loop builds a RegionData per region and grows
 * one overall bounding box. The second pass writes each region's blocks at its offset inside that
 * box, interning block-state strings into a shared palette. The final palette size is known only
 * after the merge, so packing into a PackedBlockArray comes last, followed by the optional
 * metadata.
 */
package com.oblatro.archetect.schematic;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.ReportedNbtException;

/**
 * Reads {@code .litematic} files (Litematica's on-disk format) directly into a {@link SchematicData}.
 *
 * <p><b>Multiple regions are merged</b> into one bounding-box {@link SchematicData} - a region's
 * {@code Size} can be negative (a signed span from its {@code Position}, not an absolute dimension),
 * so each region's true world-space bounds are computed first and all regions are normalized against
 * one overall box. {@code BlockStates} is packed-bit; entries spanning two longs are read correctly.
 *
 * <p><b>Failure modes are surfaced early and specifically</b>: every boundary exception
 * {@code NbtIo.readCompressed} can throw - notably {@code ReportedNbtException}, a
 * {@code RuntimeException} - is caught and wrapped in {@link CorruptSchematicException}.
 */
public class LitematicReader {

    /**
     * @throws CorruptSchematicException file isn't readable as gzip-compressed NBT at all.
     * @throws InvalidSchematicSchemaException valid NBT, but not a recognizable/valid Litematica layout.
     */
    public static SchematicData read(Path file) throws IOException {
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException | ReportedNbtException e) {
            // The underlying cause is used when there is one, so the wrapped exception points at
            // the real decoding failure. The message always mentions truncation, which the
            // validation test's truncated-file case matches on.
            throw new CorruptSchematicException(
                    "Could not read '" + file.getFileName() + "' as gzip-compressed NBT - the file may be truncated, corrupted, or not a schematic at all",
                    e.getCause() != null ? e.getCause() : e);
        }

        // Required, but its value isn't used.
        requireInt(root, "Version");

        // Read from the top level; optional, defaults to 0 (= "unknown source").
        int dataVersion = root.getInt("MinecraftDataVersion").orElse(0);

        CompoundTag regionsTag = requireCompound(root, "Regions");
        // Later regions overwrite earlier ones in the merge pass, so this key order decides which
        // region's blocks win where regions overlap.
        List<String> regionNames = new ArrayList<>(regionsTag.keySet());
        if (regionNames.isEmpty()) {
            throw new InvalidSchematicSchemaException("'Regions' has no entries - a .litematic must contain at least one region");
        }

        List<RegionData> regions = new ArrayList<>(regionNames.size());
        // Both stay null until the first region is seen; the emptiness check above ensures they
        // are set before the box size is computed after the loop.
        Coord overallMin = null;
        Coord overallMax = null;

        for (String regionName : regionNames) {
            CompoundTag regionTag = regionsTag.getCompound(regionName)
                    .orElseThrow(() -> new InvalidSchematicSchemaException("Region '" + regionName + "' is not a compound tag"));

            Coord pos = readCoord(regionTag, "Position", regionName);
            Coord size = readCoord(regionTag, "Size", regionName);

            // Bounds are inclusive of BOTH endpoints: a Size of exactly N spans N blocks (pos .. pos+N-1,
            // inclusive). A negative Size spans backwards from pos and symmetrically includes its far endpoint.
            Coord end = new Coord(
                    size.x() >= 0 ? pos.x() + size.x() - 1 : pos.x() + size.x() + 1,
                    size.y() >= 0 ? pos.y() + size.y() - 1 : pos.y() + size.y() + 1,
                    size.z() >= 0 ? pos.z() + size.z() - 1 : pos.z() + size.z() + 1);

            // Example: Position x=10 with Size x=-3 gives end 10-3+1=8, so min 8, max 10 and sizeX
            // 3. Size x=3 gives end 12, the same 3-block span from 10 to 12.
            Coord min = Coord.min(pos, end);
            Coord max = Coord.max(pos, end);
            int sizeX = max.x() - min.x() + 1;
            int sizeY = max.y() - min.y() + 1;
            int sizeZ = max.z() - min.z() + 1;

            ListTag paletteTag = regionTag.getList("BlockStatePalette")
                    .orElseThrow(() -> new InvalidSchematicSchemaException("Region '" + regionName + "' is missing 'BlockStatePalette'"));
            List<String> palette = readPalette(paletteTag, regionName);

            long[] blockStates = regionTag.getLongArray("BlockStates")
                    .orElseThrow(() -> new InvalidSchematicSchemaException("Region '" + regionName + "' is missing 'BlockStates'"));

            // Computed in long so that the product of three ints cannot wrap before it is
            // compared.
            long volume = (long) sizeX * sizeY * sizeZ;
            if (volume > Integer.MAX_VALUE) {
                throw new InvalidSchematicSchemaException(
                        "Region '" + regionName + "' (" + sizeX + "x" + sizeY + "x" + sizeZ + ") is too large to read");
            }
            // The bit length of the highest palette id, with a floor of 2. A palette of 1 or 2
            // entries uses 2 bits, 5 entries (highest id 4, binary 100) use 3 bits, and 17 entries
            // use 5 bits.
            int bitsPerEntry = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
            // Ceiling division of the total bits by 64: 2 blocks at 2 bits need (4+63)/64 = 1
            // long. A shorter array would make getPackedEntry read past its end, so it is rejected
            // here as corrupt.
            long expectedLongCount = (volume * bitsPerEntry + 63L) / 64L;
            if (blockStates.length < expectedLongCount) {
                throw new CorruptSchematicException(
                        "Region '" + regionName + "' BlockStates is truncated: needs at least " + expectedLongCount
                                + " longs for " + volume + " blocks at " + bitsPerEntry + " bits/entry, but only has " + blockStates.length);
            }

            // Only the normalized min corner and positive spans are kept, so the merge pass never
            // deals with negative sizes.
            regions.add(new RegionData(regionName, min, sizeX, sizeY, sizeZ, palette, blockStates, bitsPerEntry));

            // Grows the combined box corner by corner; regions need not touch, and any gap between
            // them stays inside the box.
            overallMin = (overallMin == null) ? min : Coord.min(overallMin, min);
            overallMax = (overallMax == null) ? max : Coord.max(overallMax, max);
        }

        int width = overallMax.x() - overallMin.x() + 1;
        int height = overallMax.y() - overallMin.y() + 1;
        int length = overallMax.z() - overallMin.z() + 1;
        long totalLong = (long) width * height * length;
        if (totalLong > Integer.MAX_VALUE) {
            throw new InvalidSchematicSchemaException(
                    "Combined regions (" + width + "x" + height + "x" + length + ") are too large to read");
        }
        // Narrowing cannot lose bits after the check above, and every merged index below is
        // smaller than this value.
        int total = (int) totalLong;

        // Merged palette: always start with air at id 0, so space not covered by any region is air.
        Map<String, Integer> paletteIds = new HashMap<>();
        List<String> mergedPalette = new ArrayList<>();
        // Interning into a still-empty palette always yields id 0 for air.
        int airId = internPaletteId("minecraft:air", paletteIds, mergedPalette);

        int[] rawIndices = new int[total];
        // Pre-filling with air means any cell of the combined box that no region covers decodes as
        // air.
        Arrays.fill(rawIndices, airId);

        for (RegionData region : regions) {
            // The region's min corner inside the combined box; never negative, because overallMin
            // is the corner-wise minimum of all region mins.
            int offsetX = region.min.x() - overallMin.x();
            int offsetY = region.min.y() - overallMin.y();
            int offsetZ = region.min.z() - overallMin.z();

            for (int y = 0; y < region.sizeY; y++) {
                for (int z = 0; z < region.sizeZ; z++) {
                    for (int x = 0; x < region.sizeX; x++) {
                        // Entries are ordered x fastest, then z, then y, so in a 2x1x1 region
                        // local (1,0,0) is index 1.
                        long localIndex = ((long) y * region.sizeZ + z) * region.sizeX + x;
                        int localPaletteId = getPackedEntry(region.blockStates, region.bitsPerEntry, localIndex);
                        // A packed value can exceed the palette when the bit width leaves spare
                        // codes. For example, 3 bits allow 0..7 but a 5-entry palette has only ids
                        // 0..4, so such values are reported as corrupt rather than causing an
                        // index error.
                        if (localPaletteId < 0 || localPaletteId >= region.palette.size()) {
                            throw new CorruptSchematicException(
                                    "Region '" + region.name + "' references palette id " + localPaletteId + ", out of range for its palette of size " + region.palette.size());
                        }
                        String stateString = region.palette.get(localPaletteId);

                        // Uses the same y, z, x ordering as the local index, but over the combined
                        // width and length and shifted by the region offset.
                        int mergedIndex = ((offsetY + y) * length + (offsetZ + z)) * width + (offsetX + x);
                        // A later region overwrites any earlier value at the same cell, even with
                        // its own air.
                        rawIndices[mergedIndex] = internPaletteId(stateString, paletteIds, mergedPalette);
                    }
                }
            }
        }

        // Pack into a fixed-width PackedBlockArray now that the final palette size is known
        // (only knowable *after* iterating every region above).
        PackedBlockArray blocks = new PackedBlockArray(total, mergedPalette.size());
        for (int i = 0; i < total; i++) {
            blocks.set(i, rawIndices[i]);
        }

        SchematicData data = new SchematicData(width, height, length, mergedPalette, blocks);
        data.setDataVersion(dataVersion);

        // Optional Metadata.Name / Metadata.Author - a missing/wrong-typed field is simply skipped.
        root.getCompound("Metadata").ifPresent(meta -> {
            meta.getString("Name").ifPresent(data::setName);
            meta.getString("Author").ifPresent(data::setAuthor);
        });

        return data;
    }

    /**
     * Returns the existing id, or appends the state and returns its new id, so ids are dense and
     * in first-seen order. ids and palette must always be updated together.
     */
    private static int internPaletteId(String state, Map<String, Integer> ids, List<String> palette) {
        Integer id = ids.get(state);
        if (id == null) {
            id = palette.size();
            palette.add(state);
            ids.put(state, id);
        }
        return id;
    }

    /**
     * Reads one entry from a tightly packed long array; an entry may span the boundary between two longs.
     */
    private static int getPackedEntry(long[] longArray, int bitsPerEntry, long index) {
        // A mask of the low bitsPerEntry bits; 5 bits gives 0b11111.
        long maxEntryValue = (1L << bitsPerEntry) - 1;
        long startOffset = index * bitsPerEntry;
        int startArrIndex = (int) (startOffset >> 6);  // >> 6 == / 64
        // The long holding the entry's last bit. It differs from startArrIndex only when the entry
        // crosses a 64-bit boundary.
        int endArrIndex = (int) (((index + 1) * bitsPerEntry - 1) >> 6);
        int startBitOffset = (int) (startOffset & 0x3F);

        if (startArrIndex == endArrIndex) {
            return (int) ((longArray[startArrIndex] >>> startBitOffset) & maxEntryValue);
        }
        // Example: 5 bits at index 12 start at bit 60, so the low 4 bits come from the top of long
        // 0. Shifting long 1 left by 4 supplies the entry's fifth bit.
        int endOffset = 64 - startBitOffset;
        return (int) (((longArray[startArrIndex] >>> startBitOffset) | (longArray[endArrIndex] << endOffset)) & maxEntryValue);
    }

    /** Block-state variants encoded as one compound per palette entry: {@code Name} plus an optional {@code Properties} sub-compound. */
    private static List<String> readPalette(ListTag paletteTag, String regionName) throws InvalidSchematicSchemaException {
        // Rejecting an empty palette also keeps read's bits-per-entry calculation from seeing a
        // highest id of -1.
        int size = paletteTag.size();
        if (size == 0) {
            throw new InvalidSchematicSchemaException("Region '" + regionName + "' has an empty 'BlockStatePalette'");
        }
        List<String> palette = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            CompoundTag entry = paletteTag.getCompoundOrEmpty(i);
            // In the error text, palette.size() equals the current index i, since one string has
            // been added per earlier entry.
            String name = entry.getString("Name")
                    .orElseThrow(() -> new InvalidSchematicSchemaException(
                            "Region '" + regionName + "' BlockStatePalette entry " + palette.size() + " is missing 'Name'"));

            CompoundTag props = entry.getCompoundOrEmpty("Properties");
            // With no property keys the bare name is stored, e.g. minecraft:stone.
            if (props.keySet().isEmpty()) {
                palette.add(name);
            } else {
                // "name[key=value,key=value]" form, keys sorted by name: the canonical order, which a
                // compound's key order does not keep through a file.
                StringBuilder sb = new StringBuilder(name).append('[');
                boolean first = true;
                // Example: properties half=lower and facing=north become
                // minecraft:spruce_door[facing=north,half=lower], whatever order the file lists
                // them in.
                for (String key : new java.util.TreeSet<>(props.keySet())) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    // getStringOr falls back to an empty value, so the pair is still written.
                    sb.append(key).append('=').append(props.getStringOr(key, ""));
                }
                sb.append(']');
                palette.add(sb.toString());
            }
        }
        return palette;
    }

    private static Coord readCoord(CompoundTag regionTag, String key, String regionName) throws InvalidSchematicSchemaException {
        CompoundTag tag = regionTag.getCompound(key)
                .orElseThrow(() -> new InvalidSchematicSchemaException("Region '" + regionName + "' is missing '" + key + "'"));
        // Each axis is required; the error names the region, the key and the axis, e.g. Region
        // 'Main' Size is missing 'y'.
        int x = tag.getInt("x").orElseThrow(() -> new InvalidSchematicSchemaException("Region '" + regionName + "' " + key + " is missing 'x'"));
        int y = tag.getInt("y").orElseThrow(() -> new InvalidSchematicSchemaException("Region '" + regionName + "' " + key + " is missing 'y'"));
        int z = tag.getInt("z").orElseThrow(() -> new InvalidSchematicSchemaException("Region '" + regionName + "' " + key + " is missing 'z'"));
        return new Coord(x, y, z);
    }

    private static int requireInt(CompoundTag tag, String key) throws InvalidSchematicSchemaException {
        return tag.getInt(key).orElseThrow(() -> new InvalidSchematicSchemaException(
                "Missing required '" + key + "' tag (expected TAG_Int) - this may not be a valid .litematic file"));
    }

    private static CompoundTag requireCompound(CompoundTag tag, String key) throws InvalidSchematicSchemaException {
        return tag.getCompound(key).orElseThrow(() -> new InvalidSchematicSchemaException(
                "Missing required '" + key + "' tag (expected TAG_Compound) - this may not be a valid .litematic file"));
    }

    private record Coord(int x, int y, int z) {
        /**
         * Corner-wise min and max turn two corners in any order into a normalized box.
         */
        static Coord min(Coord a, Coord b) {
            return new Coord(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
        }
        static Coord max(Coord a, Coord b) {
            return new Coord(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
        }
    }

    /** Everything read from one region before the merge pass. */
    private static final class RegionData {
        final String name;
        final Coord min;
        final int sizeX, sizeY, sizeZ;
        /**
         * The palette keeps the region's local ids and blockStates its raw packed array; both are
         * decoded only in the merge pass.
         */
        final List<String> palette;
        final long[] blockStates;
        final int bitsPerEntry;

        RegionData(String name, Coord min, int sizeX, int sizeY, int sizeZ,
                   List<String> palette, long[] blockStates, int bitsPerEntry) {
            this.name = name;
            this.min = min;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.palette = palette;
            this.blockStates = blockStates;
            this.bitsPerEntry = bitsPerEntry;
        }
    }
}
