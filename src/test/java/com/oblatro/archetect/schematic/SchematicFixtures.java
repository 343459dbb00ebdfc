/*
 * Builds the one schematic the schematic tests save, and wraps SchematicLoader's asynchronous save
 * and load. Each is waited on for up to 30 seconds, so a stuck call fails the test with a timeout
 * instead of hanging it.
 */
package com.oblatro.archetect.schematic;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The schematic the tests save, and the loader calls they wait on. */
public final class SchematicFixtures {

    /** Every entry has a legacy id, so all four formats can hold it. */
    static final List<String> PALETTE = List.of("minecraft:air", "minecraft:stone", "minecraft:oak_log[axis=x]");

    private SchematicFixtures() {
    }

    /**
     * 3x2x4 blocks in which each palette id first appears in palette order, the order the
     * .litematic and .schematic readers rebuild their palettes in.
     */
    static SchematicData sample() {
        PackedBlockArray blocks = new PackedBlockArray(24, PALETTE.size());
        for (int i = 0; i < 24; i++) {
            // Puts air, stone and log first at indices 0, 1 and 2: i=1 gives 7 % 3 = 1, i=2 gives
            // 14 % 3 = 2, and i=5 gives (35 + 1) % 3 = 0.
            blocks.set(i, (i * 7 + i / 5) % 3);
        }
        SchematicData data = new SchematicData(3, 2, 4, new ArrayList<>(PALETTE), blocks);
        data.setDataVersion(4903);
        data.setName("Sample");
        data.setAuthor("Tester");
        return data;
    }

    static void save(SchematicData data, Path file) throws Exception {
        SchematicLoader.saveAsync(data, file).get(30, TimeUnit.SECONDS);
    }

    public static SchematicData load(Path file) throws Exception {
        return SchematicLoader.loadAsync(file).get(30, TimeUnit.SECONDS);
    }
}
