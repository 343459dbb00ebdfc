package com.oblatro.archetect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.oblatro.archetect.schematic.LegacySchematicWriter;
import com.oblatro.archetect.schematic.LitematicWriter;
import com.oblatro.archetect.schematic.PackedBlockArray;
import com.oblatro.archetect.schematic.SchemReader;
import com.oblatro.archetect.schematic.SchemWriter;
import com.oblatro.archetect.schematic.SchematicData;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /archetect cache coverage, and the development commands validate and generate, as typed in chat. */
class ArchetectCommandsTest {
    @TempDir
    static Path gameDir;
    static Path log;
    static Path schematics;

    @BeforeAll
    static void start() {
        // Set before the first logger is made, so the suites' lines land in a file this test reads.
        log = gameDir.resolve("client.log");
        System.setProperty("org.slf4j.simpleLogger.logFile", log.toString());
        System.setProperty("fabric.development", "true");
        Play.start(gameDir);
        schematics = gameDir.resolve("config/archetect/schematics");
    }

    static int chatSize() {
        return Minecraft.getInstance().gui.chatLines().size();
    }

    @Test
    void coverageRefusesThenReportsAPartlyCachedSelection() {
        int from = chatSize();
        Play.lines("/archetect cache coverage", "join sp coverage", "/archetect cache coverage",
            "setblock 0 -60 0 minecraft:crafting_table", "setblock 20 -60 0 minecraft:crafting_table",
            "key key.archetect.open_save", "esc", "hold minecraft:stick",
            "attack 0 -61 0", "use 4000 -61 4000", "/archetect cache coverage",
            // 25 chunks; with the overlay hidden only the disk cache answers once they unload.
            "use 70 -61 70", "key key.archetect.open_save", "click Hide Overlay", "esc", "tp 1000 -60 1000");
        Play.settle();
        Play.lines("/archetect cache coverage");
        assertEquals(List.of(
            "Archetect: not currently in a world.",
            "Archetect: no selection - use the selection wand first.",
            "Archetect: this selection is too large to check coverage for - narrow it down.",
            "Archetect cache coverage: 2/25 chunks cached, 23 missing.",
            "Cached chunks span 0 minute(s) of age (oldest to newest).",
            "Missing chunks include: 2,0, 3,0, 4,0, 0,1, 1,1, 2,1, 3,1, 4,1, 0,2, 1,2, 2,2, 3,2, 4,2, "
                + "0,3, 1,3, 2,3, 3,3, 4,3, 0,4, 1,4, and 3 more"), Play.chatFrom(from));
    }

    @Test
    void validateRunsTheSevenSuitesWithNoFailure() throws IOException {
        // Real files the suites look for in the schematics folder; SimpleHouse.litematic stays missing.
        PackedBlockArray blocks = new PackedBlockArray(64, 2);
        blocks.set(5, 1);
        SchematicData simple = new SchematicData(4, 4, 4, List.of("minecraft:air", "minecraft:stone"), blocks);
        SchemWriter.write(simple, schematics.resolve("test.schem"));
        LitematicWriter.write(simple, schematics.resolve("Lite.litematic"));
        LegacySchematicWriter.write(simple, schematics.resolve("simple.schematic"));
        int fromLog = Files.readAllLines(log).size();
        int from = chatSize();
        Play.lines("/archetect validate");
        List<String> all = Files.readAllLines(log), lines = all.subList(fromLog, all.size());
        removeFixtures(lines);

        Pattern summary = Pattern.compile("\\[(\\w+ValidationTest)] (\\d+) passed, (\\d+) failed$");
        Set<String> suites = new TreeSet<>();
        for (String line : lines) {
            Matcher m = summary.matcher(line);
            if (m.find()) {
                suites.add(m.group(1));
                assertEquals("0", m.group(3), line);
            }
        }
        assertEquals(new TreeSet<>(Set.of("SchemReaderValidationTest", "SchemWriterValidationTest",
            "LitematicReaderValidationTest", "LitematicWriterValidationTest", "LegacySchematicReaderValidationTest",
            "LegacySchematicWriterValidationTest", "ArchetectFormatWriterValidationTest")), suites);
        assertTrue(lines.stream().noneMatch(l -> l.contains("] FAIL - ")), () -> String.join("\n", lines));
        for (String found : List.of("[SchemWriterValidationTest] PASS - real file round-trip",
                "[LitematicReaderValidationTest] PASS - real file: Lite.litematic",
                "[LegacySchematicReaderValidationTest] PASS - real file: simple.schematic",
                "[LitematicReaderValidationTest] SKIP - real file: SimpleHouse.litematic")) {
            assertTrue(lines.stream().anyMatch(l -> l.contains(found)), found);
        }
        assertEquals(List.of("Validation done: 7 suites (see the client log for the full results)"), Play.chatFrom(from));
    }

    /** The writer suites leave their fixtures (one of 18 MB) in the temp folder they log. */
    static void removeFixtures(List<String> lines) throws IOException {
        for (String line : lines) {
            int at = line.indexOf("writing fixtures to ");
            if (at >= 0) {
                try (Stream<Path> files = Files.walk(Path.of(line.substring(at + 20)))) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    @Test
    void generatorsWriteSchemFilesThatReadBack() throws IOException {
        int from = chatSize();
        Play.lines("/archetect generate allblocks", "/archetect generate stress 8");
        Path all = schematics.resolve("AllBlocks.schem");
        Path stress = schematics.resolve("StressTest8.schem");
        assertEquals(List.of("Generated " + all, "Generated " + stress), Play.chatFrom(from));

        SchematicData blocks = SchemReader.read(all);
        assertEquals(List.of(32, 2), List.of(blocks.getWidth(), blocks.getHeight()));
        Set<String> ids = blocks.getPalette().stream().map(s -> s.replaceAll("\\[.*", "")).collect(Collectors.toSet());
        assertEquals(BuiltInRegistries.BLOCK.keySet().stream().map(Object::toString).collect(Collectors.toSet()), ids);
        assertTrue(blocks.getPalette().contains("minecraft:oak_door[half=upper]"), blocks.getPalette()::toString);

        SchematicData cube = SchemReader.read(stress);
        assertEquals(List.of(8, 8, 8, 20), List.of(cube.getWidth(), cube.getHeight(), cube.getLength(), cube.getPalette().size()));
        assertEquals(List.of("minecraft:stone", "minecraft:dirt", "minecraft:stone"),
            List.of(cube.getBlockState(0, 0, 0), cube.getBlockState(1, 0, 0), cube.getBlockState(4, 0, 2)));
    }
}
