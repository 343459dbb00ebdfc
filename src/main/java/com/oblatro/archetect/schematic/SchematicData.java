package com.oblatro.archetect.schematic;

import java.util.List;

/**
 * A schematic in memory, whatever format it came from or goes to: its dimensions, a palette of
 * block-state strings ({@code namespace:block} or {@code namespace:block[k=v,...]}), one palette id
 * per block, and the few fields the formats carry besides.
 *
 * <p>Blocks are stored in y, z, x order (x fastest): the block at {@code (x, y, z)} sits at index
 * {@code (y * length + z) * width + x} of {@link #getBlocks()}, the order every reader and writer
 * uses. The palette list is kept as given and never changed here.
 *
 * <p>Fields a format does not carry keep their defaults: data version 0 ("unknown source"), an empty
 * name and author, and no entities.
 */
public class SchematicData {

    /** The palette entry of a position that could not be captured (a gap). */
    public static final String UNSPECIFIED = "archetect:unspecified";

    private final int width;
    private final int height;
    private final int length;
    private final List<String> palette;
    private final PackedBlockArray blocks;

    private int dataVersion = 0;
    private String name = "";
    private String author = "";
    private List<CapturedEntity> entities = List.of();

    /**
     * {@code blocks} must hold {@code width * height * length} ids, each below the palette size.
     */
    public SchematicData(int width, int height, int length, List<String> palette, PackedBlockArray blocks) {
        this.width = width;
        this.height = height;
        this.length = length;
        this.palette = palette;
        this.blocks = blocks;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLength() {
        return length;
    }

    /** Indexed by palette id. */
    public List<String> getPalette() {
        return palette;
    }

    /** The same array the constructor was given, in y, z, x order. */
    public PackedBlockArray getBlocks() {
        return blocks;
    }

    public int getPaletteIndex(int x, int y, int z) {
        return blocks.get((y * length + z) * width + x);
    }

    public String getBlockState(int x, int y, int z) {
        return palette.get(getPaletteIndex(x, y, z));
    }

    /** The number of blocks of each palette id, indexed like the palette. */
    public int[] countByPaletteIndex() {
        int[] counts = new int[palette.size()];
        for (int i = 0; i < blocks.size(); i++) {
            counts[blocks.get(i)]++;
        }
        return counts;
    }

    /** The number of gap blocks, whose palette entry is {@code archetect:unspecified}. */
    public int countUnspecified() {
        int[] counts = countByPaletteIndex();
        int total = 0;
        for (int id = 0; id < counts.length; id++) {
            if (UNSPECIFIED.equals(palette.get(id))) {
                total += counts[id];
            }
        }
        return total;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    /** Never null; empty when the source had no name. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Never null; empty when the source had no author. */
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /** Never null; in the order they were captured. */
    public List<CapturedEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<CapturedEntity> entities) {
        this.entities = entities;
    }
}
