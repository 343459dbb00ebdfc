/*
 * Builds small schematics from text grids and puts them into the game the way a player loads one,
 * for the printer tests. schematic() turns layer strings into data, load() writes that data with
 * the mod's writer as the folder's only file and loads it by name through Ghost, and printerOn()
 * and log() start the printer and read the mod's log. Callers must have joined a world before
 * load(), and must load before printerOn().
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.schematic.ArchetectFormatWriter;
import com.oblatro.archetect.schematic.PackedBlockArray;
import com.oblatro.archetect.schematic.SchematicData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


/** The printer tests' schematics, written with the mod's writer and loaded through the Load screen. */
final class PrintPlay {
    private PrintPlay() {}

    /** A schematic from layers bottom up, rows (z) split by '/', one char a cell (x); '.' is air. */
    static SchematicData schematic(Map<Character, String> key, String... layers) {
        // Width comes from the first row of the bottom layer and length from its row count; for
        // example "sps/sss" gives width 3 and length 2. Every layer must have the same shape, or a
        // shorter row throws.
        String[] first = layers[0].split("/");
        int width = first[0].length();
        int length = first.length;
        // Air is added first, so it is always palette index 0 even when no '.' appears. The other
        // states follow in the order they first appear, scanning y, then z, then x.
        List<String> palette = new ArrayList<>(List.of("minecraft:air"));
        // One entry per cell across all layers.
        PackedBlockArray blocks = new PackedBlockArray(width * layers.length * length, 16);
        for (int y = 0; y < layers.length; y++) {
            String[] rows = layers[y].split("/");
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    String state = rows[z].charAt(x) == '.' ? "minecraft:air" : key.get(rows[z].charAt(x));
                    if (!palette.contains(state)) {
                        palette.add(state);
                    }
                    // Cells are laid out y first, then z, then x. With width 3 and length 3, cell
                    // x 1, y 1, z 1 sits at index (1*3+1)*3+1 = 13.
                    blocks.set((y * length + z) * width + x, palette.indexOf(state));
                }
            }
        }
        return new SchematicData(width, layers.length, length, palette, blocks);
    }

    /** Writes the schematic as the only file in the folder and loads it; the anchor is the player's ground. */
    static void load(Path gameDir, SchematicData data) throws Exception {
        Path dir = gameDir.resolve("config/archetect/schematics");
        Files.createDirectories(dir);
        // Every earlier file is deleted so the fixture is the only schematic in the folder.
        // Try-with-resources closes the directory stream.
        try (var old = Files.list(dir)) {
            for (Path file : old.toList()) {
                Files.delete(file);
            }
        }
        ArchetectFormatWriter.write(data, dir.resolve("fixture.archetect"));
        Ghost.load("fixture.archetect");
        // The two escapes close the screens that the load leaves open, so later console lines act
        // on the world.
        Play.lines("esc", "esc");
    }

    static void printerOn() {
        // The key alone doesn't start the printer; the Confirm click is needed too.
        Play.lines("key key.archetect.toggle_printer", "click Confirm");
    }

    static List<String> log(Path gameDir) throws Exception {
        Path file = gameDir.resolve("config/archetect/logs/archetect.log");
        // Gives an empty list while nothing has been logged yet, so callers can read the log
        // before the first entry.
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }
}
