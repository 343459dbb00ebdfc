/*
 * Exercises LitematicReader end to end: it builds NBT trees in memory, writes them as compressed
 * files into a fresh temp directory, and reads them back through read. runAll resets the shared
 * counters, runs each case in a fixed order and logs the totals. Each checker records a pass or a
 * fail per case, or logs a skip for an absent sample file. Failure cases start from the valid
 * fixture, change one part, and check both the exception type and a case-insensitive fragment of
 * its message.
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
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;

/**
 * Hand-run validation tests for {@link LitematicReader}: no JUnit, no mocking, cases are written
 * plainly and run from one call.
 *
 * <p>Failure-mode cases are driven by hand-building a deliberately malformed NBT tree, writing it
 * with {@code NbtIo.writeCompressed}, and reading it back through the real public
 * {@link LitematicReader#read(Path)} entry point - the same end-to-end path production code takes.
 *
 * <p>Real-file cases resolve sample files against the given schematics directory and are skipped
 * with a warning, not failed, if the file isn't present.
 */
public final class LitematicReaderValidationTest {

    /**
     * Shared by every checker through pass and fail; runAll zeroes them first so the summary
     * covers only the current run.
     */
    private static int passed;
    private static int failed;

    private LitematicReaderValidationTest() {
    }

    /**
     * Runs every case, logging a {@code PASS}/{@code FAIL}/{@code SKIP} line per case plus a
     * {@code <passed> passed, <failed> failed} summary.
     */
    public static void runAll(Path schematicsDir) {
        passed = 0;
        failed = 0;

        Path dir;
        try {
            // Every generated file lands in this one directory. If it cannot be created, no case
            // runs and no summary is logged.
            dir = Files.createTempDirectory("archetect-litematic-validation");
        } catch (IOException e) {
            Archetect.LOGGER.error("[LitematicReaderValidationTest] could not create temp directory", e);
            return;
        }

        checkSuccess(dir, "well-formed baseline", buildValidRoot());
        // Each failure case builds a fresh fixture, so one case's change never leaks into the
        // next. The last argument is text the message must contain, here from the reader's
        // "Missing required 'Regions' tag" message.
        checkFailure(dir, "missing Regions tag",
                mutate(buildValidRoot(), root -> root.remove("Regions")),
                InvalidSchematicSchemaException.class, "Regions");
        checkFailure(dir, "empty Regions",
                mutate(buildValidRoot(), root -> root.put("Regions", new CompoundTag())),
                InvalidSchematicSchemaException.class, "no entries");
        // The get() chain relies on the fixture always having a region named Main.
        checkFailure(dir, "region missing BlockStatePalette",
                mutate(buildValidRoot(), root -> root.getCompound("Regions").get()
                        .getCompound("Main").get().remove("BlockStatePalette")),
                InvalidSchematicSchemaException.class, "BlockStatePalette");
        // An empty array fails the length check, because the 2-block region at 2 bits per entry
        // needs (4+63)/64 = 1 long.
        checkFailure(dir, "BlockStates too short for declared size/palette",
                mutate(buildValidRoot(), root -> root.getCompound("Regions").get()
                        .getCompound("Main").get().put("BlockStates", new LongArrayTag(new long[0]))),
                CorruptSchematicException.class, "truncated");
        checkTruncatedFile(dir, "truncated/corrupted gzip stream");
        checkRealFile(schematicsDir.resolve("SimpleHouse.litematic"),
                "real file: SimpleHouse.litematic (single region)", data -> {
            // Each assertion returns a problem description, or null to count as a pass.
            if (data.getWidth() != 5 || data.getHeight() != 6 || data.getLength() != 5) {
                return "expected 5x6x5 (matches the file's own EnclosingSize metadata), got "
                        + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength();
            }
            // Uses contains checks rather than one exact string, so the other door properties
            // don't matter. The leading bracket requires an entry that has properties.
            boolean hasLowerSpruceDoor = data.getPalette().stream()
                    .anyMatch(s -> s.startsWith("minecraft:spruce_door[") && s.contains("half=lower") && s.contains("facing=north"));
            if (!hasLowerSpruceDoor) {
                return "expected palette to contain a spruce door lower half facing north, got: "
                        + data.getPalette();
            }
            return null;
        });
        checkRealFile(schematicsDir.resolve("Lite.litematic"),
                "real file: Lite.litematic (4 regions merged)", data -> {
            // This file gets only loose checks. The palette needs at least two entries, because
            // the merged palette always begins with air.
            if (data.getWidth() <= 0 || data.getHeight() <= 0 || data.getLength() <= 0) {
                return "non-positive dimensions after merge: "
                        + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength();
            }
            if (data.getPalette().size() < 2) {
                return "expected a real multi-block palette, got only " + data.getPalette().size() + " entries";
            }
            return null;
        });

        Archetect.LOGGER.info("[LitematicReaderValidationTest] {} passed, {} failed", passed, failed);
    }

    /**
     * A 2x1x1 region: air at local (0,0,0), stone at local (1,0,0). Position (0,0,0) Size (2,1,1)
     * -> bounding box is pos.. pos+size-1 (inclusive both ends) = x(0..1), y(0..0), z(0..0), so
     * volume is exactly 2 blocks - packed into one long at 2 bits per entry (entry 0 = 0, entry 1 = 1).
     */
    private static CompoundTag buildValidRoot() {
        CompoundTag root = new CompoundTag();
        root.putInt("Version", 5);
        root.putInt("MinecraftDataVersion", 3465);

        CompoundTag region = new CompoundTag();
        region.put("Position", coord(0, 0, 0));
        region.put("Size", coord(2, 1, 1));

        ListTag palette = new ListTag();
        palette.add(blockStateEntry("minecraft:air", null));
        palette.add(blockStateEntry("minecraft:stone", null));
        region.put("BlockStatePalette", palette);

        // Bits 0-1 hold 00 for local index 0 (air) and bits 2-3 hold 01 for index 1 (stone),
        // matching the palette order above. The reader picks 2 bits per entry for this 2-entry
        // palette.
        region.put("BlockStates", new LongArrayTag(new long[]{0b0100L}));

        CompoundTag regions = new CompoundTag();
        regions.put("Main", region);
        root.put("Regions", regions);

        // Including Metadata also takes the fixture through read's optional Name and Author
        // branch.
        CompoundTag metadata = new CompoundTag();
        metadata.putString("Name", "ValidationFixture");
        metadata.putString("Author", "Archetect");
        root.put("Metadata", metadata);

        return root;
    }

    private static CompoundTag coord(int x, int y, int z) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", x);
        tag.putInt("y", y);
        tag.putInt("z", z);
        return tag;
    }

    private static CompoundTag blockStateEntry(String name, CompoundTag properties) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        if (properties != null) {
            tag.put("Properties", properties);
        }
        return tag;
    }

    private static CompoundTag mutate(CompoundTag root, Consumer<CompoundTag> mutation) {
        // Changes the tag in place and returns the same tag, so a case can build and alter a
        // fixture in one expression.
        mutation.accept(root);
        return root;
    }

    /** Writes {@code root} to {@code dir} as a real gzip-compressed {@code .litematic} file, parses it back and checks the decoded blocks. */
    private static void checkSuccess(Path dir, String caseName, CompoundTag root) {
        try {
            Path path = writeLitematic(dir, caseName, root);
            SchematicData data = LitematicReader.read(path);
            // Checks decoded content, not just that read returned, so both the bit unpacking and
            // the x-fastest index layout are exercised.
            if (!"minecraft:air".equals(data.getBlockState(0, 0, 0))
                    || !"minecraft:stone".equals(data.getBlockState(1, 0, 0))) {
                fail(caseName, "read succeeded but decoded the wrong block states: "
                        + data.getBlockState(0, 0, 0) + ", " + data.getBlockState(1, 0, 0));
                return;
            }
            pass(caseName, "read succeeded with correct data, as expected");
        } catch (IOException e) {
            fail(caseName, "expected success but got " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void checkFailure(Path dir, String caseName, CompoundTag root,
                                     Class<? extends SchematicFormatException> expectedType, String messageFragment) {
        try {
            Path path = writeLitematic(dir, caseName, root);
            SchematicData data = LitematicReader.read(path);
            // Reaching this line means read returned normally, which for a failure case is itself
            // the failure.
            fail(caseName, "expected " + expectedType.getSimpleName()
                    + " but read succeeded and produced data: " + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength());
        } catch (IOException e) {
            assertException(caseName, e, expectedType, messageFragment);
        }
    }

    /** Writes a valid file, truncates its bytes to half length, tries to read it back. */
    private static void checkTruncatedFile(Path dir, String caseName) {
        try {
            Path validPath = writeLitematic(dir, "truncated-source", buildValidRoot());
            byte[] fullBytes = Files.readAllBytes(validPath);
            // Half the gzip bytes cut the compressed stream mid-way, so the reader fails while
            // decompressing. Its wrapping message contains "truncated", which the check looks for.
            byte[] truncated = Arrays.copyOf(fullBytes, fullBytes.length / 2);
            // A separate name from the source file, so the intact copy is left unchanged.
            Path truncatedPath = dir.resolve("truncated.litematic");
            Files.write(truncatedPath, truncated);

            SchematicData data = LitematicReader.read(truncatedPath);
            fail(caseName, "expected CorruptSchematicException but read succeeded and produced data: "
                    + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength());
        } catch (IOException e) {
            assertException(caseName, e, CorruptSchematicException.class, "truncated");
        }
    }

    /** Reads a real on-disk sample file and hands the result to {@code assertion}, which returns null on success or a problem description. */
    private static void checkRealFile(Path file, String caseName, Function<SchematicData, String> assertion) {
        if (!Files.exists(file)) {
            Archetect.LOGGER.warn("[LitematicReaderValidationTest] SKIP - {}: file not found at {}", caseName, file);
            return;
        }
        try {
            SchematicData data = LitematicReader.read(file);
            String problem = assertion.apply(data);
            if (problem != null) {
                fail(caseName, problem);
                return;
            }
            pass(caseName, "read succeeded: " + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength()
                    + ", " + data.getPalette().size() + " palette entries");
        } catch (IOException e) {
            fail(caseName, "expected success but got " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void assertException(String caseName, IOException actual,
                                        Class<? extends SchematicFormatException> expectedType, String messageFragment) {
        // The type is checked first, so a wrong exception is reported with its own class name
        // rather than as a message mismatch.
        if (!expectedType.isInstance(actual)) {
            fail(caseName, "expected " + expectedType.getSimpleName()
                    + " but got " + actual.getClass().getSimpleName() + ": " + actual.getMessage());
            return;
        }
        // A null fragment skips the message check, while a null message with a fragment counts as
        // a mismatch.
        if (messageFragment != null
                && (actual.getMessage() == null || !actual.getMessage().toLowerCase().contains(messageFragment.toLowerCase()))) {
            fail(caseName, "got the right exception type (" + expectedType.getSimpleName()
                    + ") but message didn't mention '" + messageFragment + "': " + actual.getMessage());
            return;
        }
        pass(caseName, expectedType.getSimpleName() + ": " + actual.getMessage());
    }

    private static Path writeLitematic(Path dir, String caseName, CompoundTag root) throws IOException {
        // Runs of non-alphanumeric characters collapse to one hyphen, e.g. "empty Regions" becomes
        // empty-Regions.litematic; case names that map to the same string share one file.
        Path path = dir.resolve(caseName.replaceAll("[^a-zA-Z0-9]+", "-") + ".litematic");
        NbtIo.writeCompressed(root, path);
        return path;
    }

    private static void pass(String caseName, String detail) {
        passed++;
        Archetect.LOGGER.info("[LitematicReaderValidationTest] PASS - {}: {}", caseName, detail);
    }

    private static void fail(String caseName, String detail) {
        // Failures are logged at error level and counted toward the summary that runAll logs last.
        failed++;
        Archetect.LOGGER.error("[LitematicReaderValidationTest] FAIL - {}: {}", caseName, detail);
    }
}
