/*
 * Checks SchemWriter by writing schematics and reading them back with SchemReader, then checks
 * that SchematicLoader.saveAsync does its write on a loader thread. One case reloads a real
 * test.schem from the schematics directory, and one uses a seeded pseudo-random 256-cube with a
 * 200-entry palette. A third times how fast saveAsync hands control back and records which thread
 * ran the save. Every outcome goes through pass or fail, which update the counters that runAll
 * zeroes first and summarizes after all three cases.
 */
package com.oblatro.archetect.schematic;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.ArchetectPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * In-game validation for {@link SchemWriter}.
 * <p>
 * Results are reported via {@link Archetect#LOGGER} - look for lines prefixed with
 * {@code [SchemWriterValidationTest]}.
 */
public final class SchemWriterValidationTest {

    /**
     * Shared by all three cases; runAll resets them so the final summary covers only this run.
     */
    private static int passed = 0;
    private static int failed = 0;

    private SchemWriterValidationTest() {
    }

    public static void runAll() {
        passed = 0;
        failed = 0;

        Path dir;
        try {
            // Fixtures stay in this temp directory, whose path is logged below so the written
            // files can be inspected.
            dir = Files.createTempDirectory("archetect-schem-writer-validation");
        } catch (IOException e) {
            Archetect.LOGGER.error("[SchemWriterValidationTest] could not create temp directory", e);
            return;
        }
        Archetect.LOGGER.info("[SchemWriterValidationTest] writing fixtures to {}", dir);

        realFileRoundTrip(dir);
        syntheticLargeRoundTrip(dir);
        asyncSaveThreadingCheck(dir);

        Archetect.LOGGER.info("[SchemWriterValidationTest] {} passed, {} failed", passed, failed);
    }

    private static void realFileRoundTrip(Path dir) {
        String caseName = "real file round-trip (config/archetect/schematics/test.schem)";
        try {
            // Needs a test.schem in the schematics directory. If it is absent or unreadable, the
            // IOException from read is logged as this case's failure.
            Path source = ArchetectPaths.schematicsDir().resolve("test.schem");
            SchematicData original = SchemReader.read(source);

            Path out = dir.resolve("roundtrip-real.schem");
            SchemWriter.write(original, out);
            SchematicData reloaded = SchemReader.read(out);

            // Dimensions and data version are compared first, so the block loop below can walk one
            // set of dimensions for both schematics.
            if (original.getWidth() != reloaded.getWidth()
                    || original.getHeight() != reloaded.getHeight()
                    || original.getLength() != reloaded.getLength()) {
                fail(caseName, "dimensions changed: " + dims(original) + " -> " + dims(reloaded));
                return;
            }
            if (original.getDataVersion() != reloaded.getDataVersion()) {
                fail(caseName, "dataVersion changed: " + original.getDataVersion()
                        + " -> " + reloaded.getDataVersion());
                return;
            }

            // Compares block-state strings per coordinate rather than raw ids, so a palette
            // renumbered during the round trip still passes; palette sizes are only reported.
            int totalBlocks = 0;
            int mismatchCount = 0;
            List<String> examples = new ArrayList<>();
            for (int y = 0; y < original.getHeight(); y++) {
                for (int z = 0; z < original.getLength(); z++) {
                    for (int x = 0; x < original.getWidth(); x++) {
                        totalBlocks++;
                        String a = original.getBlockState(x, y, z);
                        String b = reloaded.getBlockState(x, y, z);
                        if (!a.equals(b)) {
                            mismatchCount++;
                            // At most five mismatches are kept as examples, while mismatchCount
                            // still counts all of them for the failure message.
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
                return;
            }
            pass(caseName, "all " + totalBlocks + " blocks matched exactly after save+reload "
                    + "(palette size " + original.getPalette().size() + " -> " + reloaded.getPalette().size() + ")");
        } catch (IOException e) {
            fail(caseName, "threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void syntheticLargeRoundTrip(Path dir) {
        String caseName = "synthetic large round-trip (256^3, 200-entry palette)";
        try {
            // 256^3 is 16,777,216 blocks. With ids 0 to 199, ids 128 to 199 take two varint bytes
            // and the rest take one.
            SchematicData original = buildSyntheticSchematic(256, 200);

            Path out = dir.resolve("roundtrip-synthetic.schem");
            // Wall-clock timings appear only in the pass message and never affect the outcome.
            long writeStart = System.currentTimeMillis();
            SchemWriter.write(original, out);
            long writeElapsed = System.currentTimeMillis() - writeStart;
            long fileSize = Files.size(out);

            long readStart = System.currentTimeMillis();
            SchematicData reloaded = SchemReader.read(out);
            long readElapsed = System.currentTimeMillis() - readStart;

            if (original.getWidth() != reloaded.getWidth()
                    || original.getHeight() != reloaded.getHeight()
                    || original.getLength() != reloaded.getLength()) {
                fail(caseName, "dimensions changed: " + dims(original) + " -> " + dims(reloaded));
                return;
            }
            // The palette lists must match in order here, because the block check below compares
            // raw ids, which only mean the same block when both palettes number their entries
            // identically.
            if (!original.getPalette().equals(reloaded.getPalette())) {
                fail(caseName, "palette changed after round-trip (size "
                        + original.getPalette().size() + " -> " + reloaded.getPalette().size() + ")");
                return;
            }

            PackedBlockArray originalBlocks = original.getBlocks();
            PackedBlockArray reloadedBlocks = reloaded.getBlocks();
            // A long tally plus the first differing index give a compact failure report over
            // millions of entries.
            long mismatchCount = 0;
            int firstMismatchIndex = -1;
            for (int i = 0; i < originalBlocks.size(); i++) {
                if (originalBlocks.get(i) != reloadedBlocks.get(i)) {
                    mismatchCount++;
                    if (firstMismatchIndex < 0) {
                        firstMismatchIndex = i;
                    }
                }
            }
            if (mismatchCount > 0) {
                fail(caseName, mismatchCount + "/" + originalBlocks.size()
                        + " block indices differ; first at index " + firstMismatchIndex);
                return;
            }
            // MB divides by 1024*1024, so for example 20,971,520 bytes shows as 20.0 MB.
            pass(caseName, String.format("all %,d blocks matched exactly; write %d ms, read %d ms, "
                            + "file size %,d bytes (%.1f MB)",
                    originalBlocks.size(), writeElapsed, readElapsed, fileSize, fileSize / (1024.0 * 1024.0)));
        } catch (IOException e) {
            fail(caseName, "threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void asyncSaveThreadingCheck(Path dir) {
        String caseName = "saveAsync runs off the calling thread on the shared pool";
        try {
            // 128^3 gives 2,097,152 blocks over 64 palette ids, all of which fit in one varint
            // byte.
            SchematicData data = buildSyntheticSchematic(128, 64);
            Path out = dir.resolve("roundtrip-async.schem");

            String callingThread = Thread.currentThread().getName();
            long callStart = System.currentTimeMillis();
            // The loader runs one task at a time, so holding it keeps the save from completing
            // before the dependent stage below is attached; a stage attached to a finished future
            // would run on this thread.
            CompletableFuture<Void> stageAttached = new CompletableFuture<>();
            // The held task waits on stageAttached, so the save queued next cannot start until
            // complete is called below.
            SchematicLoader.runAsync(stageAttached::join);
            CompletableFuture<Void> future = SchematicLoader.saveAsync(data, out);
            // Measures only how long saveAsync took to return, not how long the write took.
            long returnedAfterMs = System.currentTimeMillis() - callStart;

            // The StringBuilder is a mutable holder the lambda can append to. It is read only
            // after recorded.get returns, which makes the loader thread's append visible here.
            StringBuilder executionThread = new StringBuilder();
            // Wait on the dependent stage so the thread name has been recorded before it is read.
            CompletableFuture<Void> recorded =
                    future.thenRun(() -> executionThread.append(Thread.currentThread().getName()));
            // Releases the held task only after thenRun is attached, so the recording stage runs
            // on the thread that completes the save.
            stageAttached.complete(null);
            // After 30 seconds this throws TimeoutException, and a failure inside the save arrives
            // as ExecutionException; the catch below logs both as failures.
            recorded.get(30, TimeUnit.SECONDS);
            long totalElapsedMs = System.currentTimeMillis() - callStart;

            String actualThread = executionThread.toString();
            // Checked in this order: the loader's thread-name prefix, then that the thread differs
            // from the caller, then that saveAsync returned in under 50 ms.
            if (!actualThread.startsWith("Archetect-Schematic-Loader-")) {
                fail(caseName, "expected execution thread to start with "
                        + "'Archetect-Schematic-Loader-' but was '" + actualThread + "'");
                return;
            }
            if (actualThread.equals(callingThread)) {
                fail(caseName, "execution thread was the same as the calling thread ('"
                        + callingThread + "') - not actually async");
                return;
            }
            if (returnedAfterMs >= 50) {
                fail(caseName, "saveAsync() call took " + returnedAfterMs
                        + " ms to return - should return near-instantly regardless of write duration");
                return;
            }

            pass(caseName, "calling thread '" + callingThread + "' got control back in "
                    + returnedAfterMs + " ms; write ran on '" + actualThread
                    + "' and finished in " + totalElapsedMs + " ms total");
        } catch (Exception e) {
            fail(caseName, "threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Deterministic: the same dim and paletteSize always give the same ids. dim^3 is computed as
     * an int, so dim must stay at or below 1290 to avoid overflow.
     */
    private static SchematicData buildSyntheticSchematic(int dim, int paletteSize) {
        List<String> palette = new ArrayList<>(paletteSize);
        for (int i = 0; i < paletteSize; i++) {
            palette.add("archetect:test_block_" + i);
        }

        int totalBlocks = dim * dim * dim;
        PackedBlockArray blocks = new PackedBlockArray(totalBlocks, paletteSize);

        // Deterministic pseudo-random ids (xorshift with a fixed seed) - repeatable across runs,
        // and varied enough to exercise multi-byte varint id encoding (ids >= 128 need 2 bytes).
        long xorshiftState = 88172645463325252L;
        for (int i = 0; i < totalBlocks; i++) {
            xorshiftState ^= (xorshiftState << 13);
            xorshiftState ^= (xorshiftState >>> 7);
            xorshiftState ^= (xorshiftState << 17);
            // floorMod keeps the id in 0..paletteSize-1 even when the state is negative; for
            // example, -3 with 200 gives 197, where % would give -3.
            blocks.set(i, Math.floorMod(xorshiftState, paletteSize));
        }

        SchematicData data = new SchematicData(dim, dim, dim, palette, blocks);
        // The synthetic round trip compares dimensions, palette and ids, not this value.
        data.setDataVersion(4903);
        data.setName("SyntheticStressFixture");
        data.setAuthor("Archetect");
        return data;
    }

    private static String dims(SchematicData data) {
        return data.getWidth() + "x" + data.getHeight() + "x" + data.getLength();
    }

    private static void pass(String caseName, String detail) {
        passed++;
        Archetect.LOGGER.info("[SchemWriterValidationTest] PASS - {}: {}", caseName, detail);
    }

    private static void fail(String caseName, String detail) {
        failed++;
        Archetect.LOGGER.error("[SchemWriterValidationTest] FAIL - {}: {}", caseName, detail);
    }
}
