/*
 * Writes a cube schematic with sides of dim whose palette is the 20 fixed vanilla block names and
 * whose blocks cycle through them in storage order. It then times the SchemWriter call and logs
 * the result. An IOException from writing is logged rather than thrown.
 */
package com.oblatro.archetect.schematic;

import com.oblatro.archetect.Archetect;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a stress-test fixture: a dim^3 schematic whose blocks cycle through 20 distinct
 * real vanilla blocks (minecraft:stone, minecraft:dirt, etc.), and writes it to a .schem
 * file on disk.
 */
public final class StressTestSchematicGenerator {

    /**
     * Array order is palette order, so each entry's index is its palette id: stone is 0 and
     * terracotta is 19.
     */
    private static final String[] REAL_BLOCKS = {
            "minecraft:stone",
            "minecraft:dirt",
            "minecraft:oak_planks",
            "minecraft:cobblestone",
            "minecraft:glass",
            "minecraft:bricks",
            "minecraft:sandstone",
            "minecraft:iron_block",
            "minecraft:gold_block",
            "minecraft:diamond_block",
            "minecraft:emerald_block",
            "minecraft:oak_log",
            "minecraft:stone_bricks",
            "minecraft:bookshelf",
            "minecraft:obsidian",
            "minecraft:netherrack",
            "minecraft:end_stone",
            "minecraft:quartz_block",
            "minecraft:prismarine",
            "minecraft:terracotta"
    };

    private StressTestSchematicGenerator() {
    }

    public static void generate(int dim, Path outputPath) {
        List<String> palette = new ArrayList<>(REAL_BLOCKS.length);
        for (String block : REAL_BLOCKS) {
            palette.add(block);
        }

        // Multiplying in long catches overflow: 1290^3 is 2,146,689,000 and fits, while 1291^3 is
        // 2,151,685,171 and is rejected. Because of this cap, SchemWriter's 32767 limit on a side
        // is never the one reached.
        long totalLong = (long) dim * dim * dim;
        if (totalLong > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("dim " + dim + " produces too many blocks to address");
        }
        int total = (int) totalLong;
        PackedBlockArray blocks = new PackedBlockArray(total, palette.size());
        for (int i = 0; i < total; i++) {
            // Index i gets id i % 20, so i = 21 gives 1, which is dirt.
            blocks.set(i, i % palette.size());
        }

        SchematicData data = new SchematicData(dim, dim, dim, palette, blocks);
        data.setName("StressTest" + dim);
        data.setAuthor("Archetect");

        // Only IOException is caught; an IllegalArgumentException from SchemWriter's dimension
        // check passes out of generate.
        try {
            long start = System.currentTimeMillis();
            SchemWriter.write(data, outputPath);
            long elapsed = System.currentTimeMillis() - start;
            Archetect.LOGGER.info("[StressTestSchematicGenerator] wrote {}^3 = {} blocks to {} in {} ms",
                    dim, total, outputPath, elapsed);
        } catch (IOException e) {
            Archetect.LOGGER.error("[StressTestSchematicGenerator] failed to write {}", outputPath, e);
        }
    }
}
