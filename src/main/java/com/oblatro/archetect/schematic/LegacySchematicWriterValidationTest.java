/*
 * Checks LegacySchematicWriter in two cases, logging each result into static counters that runAll
 * resets. The first reads a real file, writes it out, reads the output back and compares the two
 * cell by cell. The second builds an in-memory schematic whose palette holds a state with no
 * legacy form; writing it must throw InvalidSchematicSchemaException naming that state. Output
 * goes into a new temp directory made for each run.
 */
package com.oblatro.archetect.schematic;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.ArchetectPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Validates {@link LegacySchematicWriter} via a real-file round-trip (read a
 * schematic, write it back out and read it back in) and a check that an
 * unmappable block state makes the write fail.
 *
 * <p>Results are logged through Archetect.LOGGER.
 */
public final class LegacySchematicWriterValidationTest {

    private LegacySchematicWriterValidationTest() {}

    private static int passed;
    private static int failed;

    public static void runAll() {
        passed = 0;
        failed = 0;

        Path dir;
        try {
            dir = Files.createTempDirectory("archetect-legacy-writer-validation");
        } catch (IOException e) {
            Archetect.LOGGER.error("[LegacySchematicWriterValidationTest] could not create temp directory", e);
            return;
        }
        // The directory is logged so that the written fixtures can be inspected after a run.
        Archetect.LOGGER.info("[LegacySchematicWriterValidationTest] writing fixtures to {}", dir);

        realFileRoundTrip(dir);
        unmappableStateFailsLoud(dir);

        Archetect.LOGGER.info("[LegacySchematicWriterValidationTest] {} passed, {} failed", passed, failed);
    }

    // ---- Cases ----

    private static void realFileRoundTrip(Path dir) {
        String caseName = "real file round-trip (config/archetect/schematics/simple.schematic)";
        try {
            // Unlike the reader test, the source comes from ArchetectPaths.schematicsDir() rather
            // than from a path the caller passes in.
            Path source = ArchetectPaths.schematicsDir().resolve("simple.schematic");
            if (!Files.exists(source)) {
                Archetect.LOGGER.warn("[LegacySchematicWriterValidationTest] SKIP - {}: {} not present", caseName, source);
                return;
            }

            SchematicData original = LegacySchematicReader.read(source);
            Path out = dir.resolve("roundtrip-real.schematic");
            LegacySchematicWriter.write(original, out);
            SchematicData reloaded = LegacySchematicReader.read(out);

            // Dimensions are compared first because the cell loop indexes both schematics using
            // the original's bounds.
            if (original.getWidth() != reloaded.getWidth() || original.getHeight() != reloaded.getHeight()
                    || original.getLength() != reloaded.getLength()) {
                fail(caseName, "dimensions changed: " + dims(original) + " -> " + dims(reloaded));
                return;
            }

            int totalBlocks = 0;
            int mismatchCount = 0;
            // Counts every mismatch instead of stopping at the first, so a 4x4x4 file with three
            // differing cells reports 3/64. Cells are compared by decoded state string, so the
            // palettes may be ordered differently.
            for (int y = 0; y < original.getHeight(); y++) {
                for (int z = 0; z < original.getLength(); z++) {
                    for (int x = 0; x < original.getWidth(); x++) {
                        totalBlocks++;
                        if (!original.getBlockState(x, y, z).equals(reloaded.getBlockState(x, y, z))) {
                            mismatchCount++;
                        }
                    }
                }
            }

            if (mismatchCount > 0) {
                fail(caseName, mismatchCount + "/" + totalBlocks + " blocks differ after round-trip");
                return;
            }

            pass(caseName, "all " + totalBlocks + " blocks matched exactly after save+reload");
        } catch (IOException e) {
            fail(caseName, "threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void unmappableStateFailsLoud(Path dir) {
        String caseName = "unmappable modern-only block state fails loud";
        // A waterlogged stairs state has no pre-1.13 numeric id/metadata form.
        String unmappableState = "minecraft:oak_stairs[facing=east,half=bottom,shape=inner_left,waterlogged=true]";
        try {
            List<String> palette = List.of("minecraft:air", unmappableState);
            // write resolves every palette entry before touching any cell, so the failure comes
            // from the palette itself.
            PackedBlockArray blocks = new PackedBlockArray(2, palette.size());
            blocks.set(0, 0);
            blocks.set(1, 1);
            SchematicData data = new SchematicData(1, 1, 2, palette, blocks);

            Path out = dir.resolve("should-not-be-written.schematic");
            // The throw is expected here, before NbtIo.writeCompressed runs, because
            // resolveLegacyIds is called first.
            LegacySchematicWriter.write(data, out);

            fail(caseName, "expected write() to throw for an unmappable block state, but it succeeded");
        } catch (InvalidSchematicSchemaException e) {
            // The writer joins all unmapped states into its message, so the test checks that the
            // full state string appears there.
            if (e.getMessage() == null || !e.getMessage().contains(unmappableState)) {
                fail(caseName, "threw the right type but message didn't name the unmappable state: " + e.getMessage());
            } else {
                pass(caseName, "threw InvalidSchematicSchemaException naming the unmappable state: " + e.getMessage());
            }
        } catch (IOException e) {
            // Any IOException other than InvalidSchematicSchemaException, which the earlier catch
            // handles, is the wrong type.
            fail(caseName, "threw the wrong exception type " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // ---- Helpers ----

    private static String dims(SchematicData data) {
        return data.getWidth() + "x" + data.getHeight() + "x" + data.getLength();
    }

    private static void pass(String caseName, String detail) {
        passed++;
        Archetect.LOGGER.info("[LegacySchematicWriterValidationTest] PASS - {}: {}", caseName, detail);
    }

    private static void fail(String caseName, String detail) {
        failed++;
        Archetect.LOGGER.error("[LegacySchematicWriterValidationTest] FAIL - {}: {}", caseName, detail);
    }
}
