/*
 * Runs three round-trip checks of the .archetect format and logs the outcome of each. Each case
 * builds a deterministic schematic in memory, writes it, reads it back and compares dimensions,
 * palette, every block index and, where present, each entity field. The cases update the shared
 * passed and failed counters only through pass and fail, and runAll resets them before running so
 * the closing summary covers just that run. The third case also holds the loader with a blocking
 * task so it can observe which thread completes the save.
 */
package com.oblatro.archetect.schematic;

import com.oblatro.archetect.Archetect;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Validation of {@code .archetect}: builds a synthetic {@link SchematicData} in pure Java,
 * saves it through {@link ArchetectFormatWriter} ({@link SchematicLoader#saveAsync} for the
 * threading check), reloads it through {@link ArchetectFormatReader}, and checks the round-trip.
 */
public final class ArchetectFormatWriterValidationTest {

    private ArchetectFormatWriterValidationTest() {
    }

    /**
     * Static counters shared by all cases; each case path ends in exactly one pass or fail call,
     * so passed plus failed equals the number of cases that ran.
     */
    private static int passed;
    private static int failed;

    public static void runAll() {
        passed = 0;
        failed = 0;

        final Path dir;
        try {
            // Each case writes to its own file name under this directory so cases never overwrite
            // each other; nothing here deletes the directory, so the fixtures stay at the logged
            // path for inspection.
            dir = Files.createTempDirectory("archetect-format-writer-validation");
        } catch (IOException e) {
            Archetect.LOGGER.error("[ArchetectFormatWriterValidationTest] could not create temp directory", e);
            // Returning here skips every case and the summary, leaving both counters at zero.
            return;
        }
        Archetect.LOGGER.info("[ArchetectFormatWriterValidationTest] writing fixtures to {}", dir);

        // Each case catches its own IOException (any Exception in the async case) and records it
        // as a failure, so a failing case does not stop the ones after it.
        blockOnlyRoundTrip(dir);
        entitiesRoundTrip(dir);
        asyncSaveThreadingCheck(dir);

        Archetect.LOGGER.info("[ArchetectFormatWriterValidationTest] {} passed, {} failed", passed, failed);
    }

    // -------------------------------------------------------------------------------------------------------------
    // Case 1: no entities - every block preserved.
    // -------------------------------------------------------------------------------------------------------------

    private static void blockOnlyRoundTrip(Path dir) {
        final String caseName = "block-only round-trip (no entities)";
        try {
            // 16 x 16 x 16 gives 4096 blocks spread over a 12-entry palette.
            SchematicData original = buildSyntheticSchematic(16, 12, false);
            Path out = dir.resolve("roundtrip-blocks-only.archetect");
            ArchetectFormatWriter.write(original, out);

            SchematicData reloaded = ArchetectFormatReader.read(out);

            // Dimensions are compared first because compareBlocks walks the original's block count
            // and indexes the reloaded array with it; a reload with fewer blocks must be rejected
            // before that loop.
            String dimsMismatch = compareDims(original, reloaded);
            if (dimsMismatch != null) {
                fail(caseName, dimsMismatch);
                return;
            }

            String blockMismatch = compareBlocks(original, reloaded);
            if (blockMismatch != null) {
                fail(caseName, blockMismatch);
                return;
            }

            // The original never had entities set, so anything other than an empty list after
            // reload is reported.
            if (!reloaded.getEntities().isEmpty()) {
                fail(caseName, "expected 0 entities but reloaded had " + reloaded.getEntities().size());
                return;
            }

            pass(caseName, "all blocks matched, 0 entities round-tripped as expected");
        } catch (IOException e) {
            fail(caseName, "threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // Case 2: multiple entities - id/pos/rotation/nbt all preserved (inc. NestedCompound/IntArray/ListTag).
    // -------------------------------------------------------------------------------------------------------------

    private static void entitiesRoundTrip(Path dir) {
        final String caseName = "entities round-trip (mixed types + nested NBT)";
        try {
            // 8 x 8 x 8 gives 512 blocks over 4 palette entries, plus three entities.
            SchematicData original = buildSyntheticSchematic(8, 4, true);
            Path out = dir.resolve("roundtrip-with-entities.archetect");
            ArchetectFormatWriter.write(original, out);

            SchematicData reloaded = ArchetectFormatReader.read(out);

            String dimsMismatch = compareDims(original, reloaded);
            if (dimsMismatch != null) {
                fail(caseName, dimsMismatch);
                return;
            }

            String blockMismatch = compareBlocks(original, reloaded);
            if (blockMismatch != null) {
                fail(caseName, blockMismatch);
                return;
            }

            List<CapturedEntity> originalEntities = original.getEntities();
            List<CapturedEntity> reloadedEntities = reloaded.getEntities();
            // The count check guards the loop below, which indexes the reloaded list by the
            // original's positions; entities are matched by position, so writer and reader must
            // keep their order.
            if (originalEntities.size() != reloadedEntities.size()) {
                fail(caseName, "entity count changed: " + originalEntities.size() + " -> " + reloadedEntities.size());
                return;
            }

            // All differences across all entities are collected instead of stopping at the first,
            // so one failure message shows every field that changed.
            List<String> mismatches = new ArrayList<>();
            for (int i = 0; i < originalEntities.size(); i++) {
                CapturedEntity a = originalEntities.get(i);
                CapturedEntity b = reloadedEntities.get(i);
                if (!a.id().equals(b.id())) {
                    mismatches.add("entity " + i + " id: " + a.id() + " -> " + b.id());
                }
                // Exact == is used on doubles and floats; the fixture values (1.5, 3.25, -2.5,
                // 45.5, -45.25 and so on) are exactly representable in binary, so any change means
                // the stored value was altered.
                if (a.x() != b.x() || a.y() != b.y() || a.z() != b.z()) {
                    mismatches.add("entity " + i + " pos: (" + a.x() + "," + a.y() + "," + a.z() + ") -> ("
                            + b.x() + "," + b.y() + "," + b.z() + ")");
                }
                if (a.yaw() != b.yaw() || a.pitch() != b.pitch()) {
                    mismatches.add("entity " + i + " rotation: (" + a.yaw() + "," + a.pitch() + ") -> ("
                            + b.yaw() + "," + b.pitch() + ")");
                }
                // CompoundTag equality compares the whole tag tree, so this also covers the nested
                // compound, the int array and both lists.
                if (!a.nbt().equals(b.nbt())) {
                    mismatches.add("entity " + i + " nbt differs: " + a.nbt() + " -> " + b.nbt());
                }
            }

            if (!mismatches.isEmpty()) {
                fail(caseName, mismatches.size() + " mismatch(es): " + mismatches);
                return;
            }

            pass(caseName, "all " + originalEntities.size() + " entities (id/pos/rotation/full nbt) matched exactly after save+reload");
        } catch (IOException e) {
            fail(caseName, "threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // Case 3: saveAsync runs the .archetect write off the calling thread.
    // -------------------------------------------------------------------------------------------------------------

    private static void asyncSaveThreadingCheck(Path dir) {
        final String caseName = "saveAsync runs .archetect writes off the calling thread on the shared pool";
        try {
            SchematicData data = buildSyntheticSchematic(8, 4, true);
            Path out = dir.resolve("roundtrip-async.archetect");

            String callingThread = Thread.currentThread().getName();
            // Taken just before submission so the elapsed time below measures how long saveAsync
            // took to hand control back.
            long callStart = System.currentTimeMillis();

            // The loader runs one task at a time, so holding it keeps the save from completing
            // before the dependent stage below is attached; a stage attached to a finished future
            // would run on this thread.
            CompletableFuture<Void> stageAttached = new CompletableFuture<>();
            SchematicLoader.runAsync(stageAttached::join);
            CompletableFuture<Void> future = SchematicLoader.saveAsync(data, out);

            // Measured while the blocker still holds the loader, so it reflects only submission,
            // not the write itself.
            long returnedAfterMs = System.currentTimeMillis() - callStart;

            // Records the name of the thread that runs the dependent stage.
            final StringBuilder executionThread = new StringBuilder();
            // The StringBuilder is a mutable holder the lambda can append to; it is only read
            // after recorded.get returns, which makes the append visible to this thread.
            CompletableFuture<Void> recorded = future.thenRun(() -> executionThread.append(Thread.currentThread().getName()));
            // Releasing the blocker lets the queued save run; the dependent stage then runs on
            // whichever thread completes the save's future.
            stageAttached.complete(null);

            // A failed or timed-out save is reported as a failure of this case rather than
            // propagated out of runAll.
            recorded.get(30, TimeUnit.SECONDS);

            String actualThread = executionThread.toString();
            // Relies on the loader naming its worker threads with this prefix; an empty name means
            // the stage never ran.
            if (!actualThread.startsWith("Archetect-Schematic-Loader-")) {
                fail(caseName, "expected execution thread to start with 'Archetect-Schematic-Loader-' but was '"
                        + actualThread + "'");
                return;
            }
            // A separate check, since a calling thread could itself carry the loader prefix.
            if (actualThread.equals(callingThread)) {
                fail(caseName, "execution thread was the same as the calling thread ('"
                        + callingThread + "') - not actually async");
                return;
            }
            // Completion alone does not prove the write happened, so the output file is checked
            // too.
            if (!Files.exists(out)) {
                fail(caseName, "saveAsync completed but " + out + " does not exist");
                return;
            }

            pass(caseName, "calling thread '" + callingThread + "' got control back in "
                    + returnedAfterMs + " ms; write ran on '" + actualThread + "'");
        } catch (Exception e) {
            fail(caseName, "threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // Synthetic fixture builder
    // -------------------------------------------------------------------------------------------------------------

    /**
     * @param paletteSize must be >= 1; block indices are assigned pseudorandomly over
     *                    {@code [0, paletteSize)} from a fixed seed.
     */
    private static SchematicData buildSyntheticSchematic(int dim, int paletteSize, boolean withEntities) {
        // One distinct state string per palette index, so palette order determines what each index
        // means.
        List<String> palette = new ArrayList<>(paletteSize);
        for (int i = 0; i < paletteSize; i++) {
            palette.add("archetect:test_block_" + i);
        }

        // dim cubed, e.g. 8 gives 512; the fixture dimensions are small enough that this cannot
        // overflow.
        int totalBlocks = dim * dim * dim;
        PackedBlockArray blocks = new PackedBlockArray(totalBlocks, paletteSize);

        // Deterministic xorshift fill with a fixed seed - reproducible across runs.
        long xorshiftState = 42L;
        for (int i = 0; i < totalBlocks; i++) {
            // Shift-and-xor steps update the state from a fixed nonzero seed, so every run
            // produces the same block layout.
            xorshiftState ^= (xorshiftState << 13);
            xorshiftState ^= (xorshiftState >>> 7);
            xorshiftState ^= (xorshiftState << 17);
            // The state is a signed long and often negative; floorMod keeps the result in [0,
            // paletteSize), e.g. floorMod(-7, 4) is 1 where -7 % 4 would be -3.
            blocks.set(i, Math.floorMod(xorshiftState, paletteSize));
        }

        SchematicData data = new SchematicData(dim, dim, dim, palette, blocks);
        data.setDataVersion(4903);
        data.setName("ArchetectFormatFixture");
        data.setAuthor("Archetect");

        if (withEntities) {
            List<CapturedEntity> entities = new ArrayList<>();
            // Three distinct ids with a negative coordinate and negative rotations; seeds 1 to 3
            // make each entity's NBT differ, so a swap or mix-up between entities shows as a
            // mismatch.
            entities.add(new CapturedEntity("minecraft:cushion", 1.5, 2.0, 3.25,
                    90.0f, 0.0f, fakeEntityNbt("minecraft:cushion", 1)));
            entities.add(new CapturedEntity("minecraft:armor_stand", 0.5, 0.0, 0.5,
                    180.0f, 45.5f, fakeEntityNbt("minecraft:armor_stand", 2)));
            entities.add(new CapturedEntity("minecraft:item_frame", 4.0, 1.0, -2.5,
                    -45.25f, -10.0f, fakeEntityNbt("minecraft:item_frame", 3)));
            data.setEntities(entities);
        }

        return data;
    }

    /**
     * Builds entity-like NBT with primitive tags plus a nested {@link CompoundTag}, an
     * {@link IntArrayTag}, and {@link ListTag}s.
     */
    private static CompoundTag fakeEntityNbt(String id, int seed) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id);
        tag.putInt("Seed", seed);
        // Only seed 2 is even, so the fixtures contain both true and false values.
        tag.putBoolean("Invulnerable", seed % 2 == 0);

        ListTag pos = new ListTag();
        // For seed 3 this yields 4.5, 6.0 and -1.5, all exactly representable.
        pos.add(DoubleTag.valueOf(seed * 1.5));
        pos.add(DoubleTag.valueOf(seed * 2.0));
        pos.add(DoubleTag.valueOf(seed * -0.5));
        tag.put("Pos", pos);

        CompoundTag nested = new CompoundTag();
        nested.putString("Variant", "archetect:test_variant_" + seed);
        tag.put("NestedCompound", nested);

        // For seed 1 this stores {1, 2, 3, 4}.
        tag.put("UUID", new IntArrayTag(new int[]{seed, seed + 1, seed + 2, seed + 3}));

        ListTag tags = new ListTag();
        tags.add(StringTag.valueOf("archetect_test_tag_a"));
        tags.add(StringTag.valueOf("archetect_test_tag_b"));
        tag.put("Tags", tags);

        return tag;
    }

    // -------------------------------------------------------------------------------------------------------------
    // Comparison helpers
    // -------------------------------------------------------------------------------------------------------------

    private static String compareDims(SchematicData a, SchematicData b) {
        // Returns null when all three sizes match, otherwise a message such as 8x8x8 -> 8x4x8;
        // callers treat any non-null result as a failure.
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight() || a.getLength() != b.getLength()) {
            return "dimensions changed: " + dims(a) + " -> " + dims(b);
        }
        return null;
    }

    private static String compareBlocks(SchematicData a, SchematicData b) {
        // List equality is order-sensitive, so a palette with the same entries in a different
        // order also fails, because the block indices would then point at different states.
        if (!a.getPalette().equals(b.getPalette())) {
            return "palette changed after round-trip (size " + a.getPalette().size() + " -> " + b.getPalette().size() + ")";
        }
        PackedBlockArray aBlocks = a.getBlocks();
        PackedBlockArray bBlocks = b.getBlocks();
        // Stops at the first differing index and reports its two values; the dimension check
        // beforehand keeps bBlocks at least as long as aBlocks.
        for (int i = 0; i < aBlocks.size(); i++) {
            if (aBlocks.get(i) != bBlocks.get(i)) {
                return "block index " + i + " differs: " + aBlocks.get(i) + " -> " + bBlocks.get(i);
            }
        }
        return null;
    }

    private static String dims(SchematicData data) {
        return data.getWidth() + "x" + data.getHeight() + "x" + data.getLength();
    }

    private static void pass(String caseName, String detail) {
        // Every successful case goes through here exactly once, at its end.
        passed++;
        Archetect.LOGGER.info("[ArchetectFormatWriterValidationTest] PASS - {}: {}", caseName, detail);
    }

    private static void fail(String caseName, String detail) {
        // Logged at error level so failures stand out from the info-level pass lines and the
        // summary.
        failed++;
        Archetect.LOGGER.error("[ArchetectFormatWriterValidationTest] FAIL - {}: {}", caseName, detail);
    }
}
