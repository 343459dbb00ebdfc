package com.oblatro.archetect.schematic;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.ArchetectPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Hand-run validation checks for {@link LitematicWriter}.
 *
 * <p>Covers a synthetic schematic with enough distinct palette entries that bit-packed entries
 * cross {@code long} boundaries, plus a real {@code .schem} file from
 * {@code config/archetect/schematics/} (if present) read through {@link SchemReader}, rewritten
 * through {@code LitematicWriter}, read back through {@link LitematicReader}, and compared
 * block-by-block.
 *
 * <p>Results are reported via {@link Archetect#LOGGER}; failures are
 * reported, not thrown, so one failing case never prevents the rest from running or hides results.
 */
public final class LitematicWriterValidationTest {

    /**
     * Both cases share these counters through pass and fail; runAll zeroes them so a repeat run
     * tallies only itself.
     */
    private static int passed = 0;
    private static int failed = 0;

    private LitematicWriterValidationTest() {}

    /** Runs every case and logs the tally via {@link Archetect#LOGGER}. */
    public static void runAll() {
        passed = 0;
        failed = 0;

        Path dir;
        try {
            dir = Files.createTempDirectory("archetect-litematic-writer-validation");
        } catch (IOException e) {
            Archetect.LOGGER.error("[LitematicWriterValidationTest] could not create temp directory", e);
            // Without a directory no case can write output, so the run stops before logging a
            // tally.
            return;
        }
        // The path is logged so the written fixtures can be found afterwards.
        Archetect.LOGGER.info("[LitematicWriterValidationTest] writing fixtures to {}", dir);

        boundaryCrossingRoundTrip(dir);
        realFileCrossFormatRoundTrip(dir);

        Archetect.LOGGER.info("[LitematicWriterValidationTest] {} passed, {} failed", passed, failed);
    }

    /**
     * Writes a synthetic 17x17x17 schematic with a 20-entry palette (5 bits per entry, so entries
     * straddle 64-bit boundaries in the writer's tight packing), then reads it back and compares
     * every single block.
     */
    private static void boundaryCrossingRoundTrip(Path dir) {
        final String caseName = "synthetic round-trip forcing long-boundary-crossing entries "
                + "(20-entry palette, 17x17x17)";
        try {
            // Block contents come from a deterministic generator with a fixed seed, so any failure
            // is reproducible.
            SchematicData original = buildSyntheticSchematic(17, 20);
            Path out = dir.resolve("roundtrip-boundary.litematic");
            LitematicWriter.write(original, out);

            SchematicData reloaded = LitematicReader.read(out);
            compareFully(caseName, original, reloaded);
        } catch (IOException | RuntimeException e) {
            fail(caseName, "threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Reads the real {@code .schem} file at {@code config/archetect/schematics/test.schem} through
     * {@link SchemReader}, re-writes it via {@link LitematicWriter}, reads *that* back through
     * {@link LitematicReader}, and compares every block. Skipped (reported as such, not failed) if the
     * file isn't present on this machine.
     */
    private static void realFileCrossFormatRoundTrip(Path dir) {
        final String caseName = "real file cross-format round-trip "
                + "(config/archetect/schematics/test.schem -> .litematic)";
        try {
            Path source = ArchetectPaths.schematicsDir().resolve("test.schem");
            if (!Files.exists(source)) {
                Archetect.LOGGER.warn("[LitematicWriterValidationTest] SKIP - {}: {} not present",
                        caseName, source);
                // A skip counts as neither a pass nor a fail.
                return;
            }

            SchematicData original = SchemReader.read(source);
            Path out = dir.resolve("roundtrip-real.litematic");
            LitematicWriter.write(original, out);
            SchematicData reloaded = LitematicReader.read(out);
            compareFully(caseName, original, reloaded);
        } catch (IOException | RuntimeException e) {
            fail(caseName, "threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void compareFully(String caseName, SchematicData original, SchematicData reloaded) {
        // Checked first because the loop below reads both schematics using the original's bounds.
        if (original.getWidth() != reloaded.getWidth() || original.getHeight() != reloaded.getHeight()
                || original.getLength() != reloaded.getLength()) {
            fail(caseName, "dimensions changed: " + dims(original) + " -> " + dims(reloaded));
            return;
        }

        int totalBlocks = 0;
        int mismatchCount = 0;
        // Capture a few examples for diagnosis rather than stopping at the first one.
        List<String> examples = new ArrayList<>();
        for (int y = 0; y < original.getHeight(); y++) {
            for (int z = 0; z < original.getLength(); z++) {
                for (int x = 0; x < original.getWidth(); x++) {
                    totalBlocks++;
                    String a = original.getBlockState(x, y, z);
                    String b = reloaded.getBlockState(x, y, z);
                    // Compared as state strings rather than palette indices, so a reordered or
                    // resized palette after reload still passes if every position resolves to the
                    // same state.
                    if (!a.equals(b)) {
                        mismatchCount++;
                        // At most five examples are kept to bound the log line; mismatchCount
                        // still covers every block.
                        if (examples.size() < 5) {
                            examples.add("(" + x + "," + y + "," + z + "): " + a + " -> " + b);
                        }
                    }
                }
            }
        }
        if (mismatchCount > 0) {
            fail(caseName, mismatchCount + "/" + totalBlocks + " blocks differ after round-trip; "
                    + "examples: " + examples);
        } else {
            pass(caseName, "all " + totalBlocks + " blocks matched exactly after save+reload "
                    + "(palette size " + original.getPalette().size() + " -> "
                    + reloaded.getPalette().size() + ")");
        }
    }

    /**
     * Builds a {@code dim x dim x dim} schematic whose palette has exactly {@code paletteSize} entries
     * (index 0 is {@code minecraft:air}), filled with deterministic pseudo-random block assignments
     * from a fixed-seed xorshift generator so that assignments spread across the whole palette range.
     */
    private static SchematicData buildSyntheticSchematic(int dim, int paletteSize) {
        List<String> palette = new ArrayList<>(paletteSize);
        // Air at index 0 gives the writer's non-air count an excluded index to skip.
        palette.add("minecraft:air");
        for (int i = 1; i < paletteSize; i++) {
            // Bracketed properties send every non-air entry through the writer's property parsing,
            // with i % 3 varying the value.
            palette.add("archetect:test_block_" + i + "[foo=" + (i % 3) + "]");
        }

        int totalBlocks = dim * dim * dim;
        // A 20-entry palette gives 5 bits here too, but this array fits only 12 per long, so only
        // the writer's output straddles longs.
        PackedBlockArray blocks = new PackedBlockArray(totalBlocks, paletteSize);
        // The seed must be nonzero: xorshift maps zero to zero, so a zero seed would fill every
        // block with index 0.
        long xorshiftState = 42172645463325252L;  // fixed seed - reproducible across runs
        for (int i = 0; i < totalBlocks; i++) {
            xorshiftState ^= xorshiftState << 13;
            xorshiftState ^= xorshiftState >>> 7;
            xorshiftState ^= xorshiftState << 17;
            // floorMod rather than %, because the shifted state is often negative; the result
            // stays in 0..paletteSize-1.
            blocks.set(i, Math.floorMod(xorshiftState, paletteSize));
        }

        SchematicData data = new SchematicData(dim, dim, dim, palette, blocks);
        data.setDataVersion(4903);
        data.setName("BoundaryCrossingFixture");
        data.setAuthor("Archetect");
        return data;
    }

    private static String dims(SchematicData data) {
        return data.getWidth() + "x" + data.getHeight() + "x" + data.getLength();
    }

    private static void pass(String caseName, String detail) {
        passed++;
        Archetect.LOGGER.info("[LitematicWriterValidationTest] PASS - {}: {}", caseName, detail);
    }

    private static void fail(String caseName, String detail) {
        failed++;
        Archetect.LOGGER.error("[LitematicWriterValidationTest] FAIL - {}: {}", caseName, detail);
    }
}
