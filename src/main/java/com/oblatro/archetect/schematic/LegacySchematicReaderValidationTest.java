/*
 * Runs a fixed series of checks on LegacySchematicReader and logs each result, keeping pass and
 * fail tallies in two static counters that runAll resets at the start. Synthetic cases build a
 * small valid root tag, may break one thing in it, write it as gzip-compressed NBT into a new temp
 * directory and pass the path to LegacySchematicReader.read. Success cases then apply an assertion
 * function that returns null to pass or a problem message to fail. Failure cases need an
 * IOException of a given SchematicFormatException subtype whose message contains a given fragment.
 * Real-file checks run last and are skipped with a warning when the file is absent.
 */
package com.oblatro.archetect.schematic;

import com.oblatro.archetect.Archetect;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Targeted tests for the legacy .schematic reader's schema validation and
 * graceful fallback logic:
 *
 * <ul>
 *   <li>unsupported Materials (e.g. "Classic")</li>
 *   <li>missing Width tag</li>
 *   <li>Blocks array wrong length</li>
 *   <li>an unknown block id</li>
 *   <li>truncated/corrupted gzip stream</li>
 *   <li>known id, UNMAPPED metadata - should fall back gracefully rather than
 *       throwing, unlike a completely unknown id</li>
 * </ul>
 *
 * Real-file tests (simple.schematic, counting.schematic) are a secondary
 * sanity check. They can't reach the schema-validation failures directly - a
 * real schematic is already schema-valid - so synthetic fixtures (written with
 * NbtIo.writeCompressed, the same format a real .schematic file uses) are what
 * actually exercise those branches.
 *
 * Synthetic fixtures are written to a throwaway temp directory, never next to
 * real user files in the schematics directory. Results are logged through
 * Archetect.LOGGER.
 */
public final class LegacySchematicReaderValidationTest {

    /**
     * The class has only static entry points and is never instantiated.
     */
    private LegacySchematicReaderValidationTest() {}

    /**
     * Tallies for the current runAll call; only pass and fail increment them, and the closing
     * summary line reports them.
     */
    private static int passed;
    private static int failed;

    /**
     * The caller supplies the directory that holds the two real fixture files; synthetic fixtures
     * never go there.
     */
    public static void runAll(Path schematicsDir) {
        // Reset so that a second run reports only its own results.
        passed = 0;
        failed = 0;

        Path dir;
        try {
            // Each run gets a new, uniquely named directory, so fixtures from earlier runs cannot
            // collide with this one. The directory is not deleted here.
            dir = Files.createTempDirectory("archetect-legacy-schematic-validation");
        } catch (IOException e) {
            Archetect.LOGGER.error("[LegacySchematicReaderValidationTest] could not create temp directory", e);
            // Without a fixture directory no case runs, and no summary line is logged.
            return;
        }

        // Uses the default assertion: index 0 must decode to minecraft:air and index 1 to
        // minecraft:stone.
        checkSuccess(dir, "well-formed baseline", buildValidRoot());
        // Each case calls buildValidRoot afresh, so one case's mutation never carries into the
        // next. assertException matches message fragments case-insensitively.
        checkFailure(dir, "missing Width tag", mutate(buildValidRoot(), root -> root.remove("Width")),
                InvalidSchematicSchemaException.class, "Width");
        checkFailure(dir, "unsupported Materials (Classic)", mutate(buildValidRoot(), root -> root.putString("Materials", "Classic")),
                UnsupportedSchematicVersionException.class, "Classic");
        // One byte against a 2x1x1 volume, so the array length no longer equals
        // Width*Height*Length = 2.
        checkFailure(dir, "Blocks array wrong length", mutate(buildValidRoot(), root -> root.putByteArray("Blocks", new byte[] { 1 })),
                CorruptSchematicException.class, "Blocks");
        checkFailure(dir, "completely unknown block id (no known metadata variants at all)",
                mutate(buildValidRoot(), root -> {
                    // 0xFD casts to the signed byte -3, but the expected fragment is its unsigned
                    // value 253. The case therefore expects the reader to report the id read as
                    // unsigned.
                    root.putByteArray("Blocks", new byte[] { 0, (byte) 0xFD });
                    root.putByteArray("Data", new byte[] { 0, 0 });
                }),
                InvalidSchematicSchemaException.class, "253");

        // Unlike the unknown-id case, an id the table knows under other metadata must still read
        // successfully. The custom assertion replaces the air/stone check.
        checkSuccess(dir, "known block id with unmapped metadata falls back to that id's lowest known variant",
                mutate(buildValidRoot(), root -> {
                    // Position 1 gets id 76 with Data 0, a metadata value the table lacks for
                    // that id.
                    root.putByteArray("Blocks", new byte[] { 0, (byte) 76 });
                    root.putByteArray("Data", new byte[] { 0, 0 });
                }),
                data -> {
                    // (1, 0, 0) is the second cell of the 2x1x1 layout, the one that was given id
                    // 76.
                    String state = data.getBlockState(1, 0, 0);
                    // Id 76 with metadata 0 is expected to fall back to the
                    // lowest known metadata for that id (76:1).
                    return "minecraft:redstone_wall_torch[facing=east,lit=true]".equals(state)
                            ? null
                            : "expected the id 76's lowest known variant (76:1) but got " + state;
                });

        // Writes its own valid source file into the same temp directory, then reads back a cut
        // copy of it.
        checkTruncatedFile(dir, "truncated/corrupted gzip stream");

        // Resolved against the caller's directory rather than the temp directory, and skipped when
        // missing.
        checkRealFile(schematicsDir.resolve("simple.schematic"), "real file: simple.schematic",
                data -> data.getWidth() == 4 && data.getHeight() == 4 && data.getLength() == 4
                        ? null : "expected 4x4x4, got " + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength());
        checkRealFile(schematicsDir.resolve("counting.schematic"),
                "real file: counting.schematic (best-effort fallback across many ids)",
                data -> data.getWidth() == 3 && data.getHeight() == 3 && data.getLength() == 3
                        ? null : "expected 3x3x3, got " + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength());

        Archetect.LOGGER.info("[LegacySchematicReaderValidationTest] {} passed, {} failed", passed, failed);
    }

    // ---- Fixture construction ----

    /**
     * A minimal, well-formed 2x1x1 legacy .schematic root tag: position 0 =
     * id 0 (air), position 1 = id 1 (stone). Mutated per-test to break exactly one
     * thing, so each failure case isolates one validation branch.
     */
    private static CompoundTag buildValidRoot() {
        CompoundTag root = new CompoundTag();
        // Alpha is also the Materials value that LegacySchematicWriter emits; the Classic case
        // overwrites it.
        root.putString("Materials", "Alpha");
        // Dimensions are short tags, as in the legacy format. 2*1*1 = 2 sets the length that both
        // Blocks and Data must have.
        root.putShort("Width", (short) 2);
        root.putShort("Height", (short) 1);
        root.putShort("Length", (short) 1);
        root.putByteArray("Blocks", new byte[] { 0, 1 });
        root.putByteArray("Data", new byte[] { 0, 0 });
        return root;
    }

    /**
     * Changes the tag in place and returns it, so a case can build and break a root in one
     * expression.
     */
    private static CompoundTag mutate(CompoundTag root, Consumer<CompoundTag> mutation) {
        mutation.accept(root);
        return root;
    }

    // ---- Assertions ----

    private static void checkSuccess(Path dir, String caseName, CompoundTag root) {
        // Returns null when both cells match, otherwise a message naming both decoded states.
        checkSuccess(dir, caseName, root, data -> {
            String index0 = data.getBlockState(0, 0, 0);
            String index1 = data.getBlockState(1, 0, 0);
            return "minecraft:air".equals(index0) && "minecraft:stone".equals(index1)
                    ? null : "read succeeded but decoded the wrong block states: " + index0 + ", " + index1;
        });
    }

    /**
     * Any IOException here, whether thrown while writing the fixture or while reading it, counts
     * as a failure because this path expects a clean read.
     */
    private static void checkSuccess(Path dir, String caseName, CompoundTag root, Function<SchematicData, String> assertion) {
        try {
            Path path = writeSchematic(dir, caseName, root);
            SchematicData data = LegacySchematicReader.read(path);
            String problem = assertion.apply(data);
            if (problem == null) {
                pass(caseName, "read succeeded with correct data, as expected");
            } else {
                fail(caseName, problem);
            }
        } catch (IOException e) {
            fail(caseName, "expected success but got " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void checkFailure(Path dir, String caseName, CompoundTag root,
            Class<? extends SchematicFormatException> expectedType, String messageFragment) {
        try {
            Path path = writeSchematic(dir, caseName, root);
            // If read returns, the missing exception is itself the failure, and the report
            // includes the decoded dimensions. A plain IOException from writing also reaches
            // assertException, where it fails the type check.
            SchematicData data = LegacySchematicReader.read(path);
            fail(caseName, "expected " + expectedType.getSimpleName() + " but read succeeded and produced data: "
                    + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength());
        } catch (IOException e) {
            assertException(caseName, e, expectedType, messageFragment);
        }
    }

    private static void checkTruncatedFile(Path dir, String caseName) {
        try {
            Path validPath = writeSchematic(dir, "truncated-source", buildValidRoot());
            byte[] fullBytes = Files.readAllBytes(validPath);
            // Keeps the first half of the compressed bytes, cutting the gzip stream partway
            // through; for example, a 61-byte file keeps 30. The expected message fragment is
            // "truncated".
            byte[] truncated = Arrays.copyOf(fullBytes, fullBytes.length / 2);
            Path truncatedPath = dir.resolve("truncated.schematic");
            Files.write(truncatedPath, truncated);

            SchematicData data = LegacySchematicReader.read(truncatedPath);
            fail(caseName, "expected CorruptSchematicException but read succeeded and produced data: "
                    + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength());
        } catch (IOException e) {
            assertException(caseName, e, CorruptSchematicException.class, "truncated");
        }
    }

    private static void checkRealFile(Path file, String caseName, Function<SchematicData, String> assertion) {
        // A missing file is neither a pass nor a fail; it only logs a warning.
        if (!Files.exists(file)) {
            Archetect.LOGGER.warn("[LegacySchematicReaderValidationTest] SKIP - {}: file not found at {}", caseName, file);
            return;
        }

        try {
            SchematicData data = LegacySchematicReader.read(file);
            String problem = assertion.apply(data);
            if (problem == null) {
                pass(caseName, "read succeeded: " + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength()
                        + ", " + data.getPalette().size() + " palette entries");
            } else {
                fail(caseName, problem);
            }
        } catch (IOException e) {
            fail(caseName, "expected success but got " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void assertException(String caseName, IOException actual,
            Class<? extends SchematicFormatException> expectedType, String messageFragment) {
        // The type is checked before the message, so a wrong type fails even when the message
        // happens to contain the fragment.
        if (!expectedType.isInstance(actual)) {
            fail(caseName, "expected " + expectedType.getSimpleName() + " but got "
                    + actual.getClass().getSimpleName() + ": " + actual.getMessage());
            return;
        }

        // A null fragment skips the message check, while a null message fails whenever a fragment
        // is given. Both sides are lowercased, so "Width" matches "width".
        if (messageFragment != null && (actual.getMessage() == null
                || !actual.getMessage().toLowerCase().contains(messageFragment.toLowerCase()))) {
            fail(caseName, "got the right exception type (" + expectedType.getSimpleName()
                    + ") but message didn't mention '" + messageFragment + "': " + actual.getMessage());
            return;
        }

        pass(caseName, expectedType.getSimpleName() + ": " + actual.getMessage());
    }

    private static Path writeSchematic(Path dir, String caseName, CompoundTag root) throws IOException {
        // Each run of non-alphanumeric characters becomes one hyphen; for example, "unsupported
        // Materials (Classic)" becomes "unsupported-Materials-Classic-.schematic". Names that
        // collapse to the same string share one file, which is rewritten just before it is read.
        Path path = dir.resolve(caseName.replaceAll("[^a-zA-Z0-9]+", "-") + ".schematic");
        NbtIo.writeCompressed(root, path);
        return path;
    }

    private static void pass(String caseName, String detail) {
        passed++;
        Archetect.LOGGER.info("[LegacySchematicReaderValidationTest] PASS - {}: {}", caseName, detail);
    }

    private static void fail(String caseName, String detail) {
        failed++;
        Archetect.LOGGER.error("[LegacySchematicReaderValidationTest] FAIL - {}: {}", caseName, detail);
    }
}
