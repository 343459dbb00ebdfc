/*
 * Builds a small valid schematic as an NBT tree, then checks SchemReader.read against that
 * baseline and against copies that each carry one defect, written as gzip NBT files into a fresh
 * temp directory. The baseline must decode to the right block states. Each defective case must
 * raise a specific SchematicFormatException subtype whose message contains a given fragment,
 * compared without regard to case. Results flow through pass and fail, which update the shared
 * counters that runAll resets first and summarizes last.
 */
package com.oblatro.archetect.schematic;

import com.oblatro.archetect.Archetect;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * In-game validation for {@link SchemReader}. Builds a set of deliberately malformed
 * .schem files (via modification of a known-good synthetic base), writes them to a temp directory,
 * runs {@link SchemReader#read} on each, and logs whether the correct typed exception was thrown
 * (and nothing else).
 * <p>
 * Results are reported via {@link Archetect#LOGGER} - look for lines prefixed with
 * {@code [SchemReaderValidationTest]}.
 */
public final class SchemReaderValidationTest {

    /**
     * Counts shared by every check in one run. runAll zeroes them before the cases, so the summary
     * line reflects only that run.
     */
    private static int passed = 0;
    private static int failed = 0;

    private SchemReaderValidationTest() {
    }

    public static void runAll() {
        passed = 0;
        failed = 0;

        Path dir;
        try {
            // Every fixture of this run goes into this one directory. If it can't be created, no
            // case runs and only the error is logged.
            dir = Files.createTempDirectory("archetect-schem-validation");
        } catch (IOException e) {
            Archetect.LOGGER.error("[SchemReaderValidationTest] could not create temp directory", e);
            return;
        }

        checkSuccess(dir, "well-formed baseline", buildValidRoot());
        // Each case starts from a fresh buildValidRoot because mutate edits the tag in place;
        // reusing one root would carry earlier defects into later cases.
        checkFailure(dir, "missing Width tag (wrong schema)",
                mutate(buildValidRoot(), root -> root.remove("Width")),
                InvalidSchematicSchemaException.class, "Width");
        checkFailure(dir, "unsupported schematic version",
                mutate(buildValidRoot(), root -> root.putInt("Version", 3)),
                UnsupportedSchematicVersionException.class, "version");
        // Width 4 with height and length 1 asks for 4 block ids, but the two bytes decode to only
        // 2 ids, so the reader is expected to report truncation.
        checkFailure(dir, "BlockData shorter than width*height*length",
                mutate(buildValidRoot(), root -> {
                    root.putShort("Width", (short) 4);
                    root.putByteArray("BlockData", new byte[]{0, 1});
                }),
                CorruptSchematicException.class, "truncated");
        // Every byte has the 0x80 continuation bit set, so no varint ever ends. The case expects
        // the reader's message to mention the 5-byte limit on a varint.
        checkFailure(dir, "BlockData varint never terminates",
                mutate(buildValidRoot(), root -> root.putByteArray("BlockData",
                        new byte[]{(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80})),
                CorruptSchematicException.class, "5 bytes");
        // A 1x1x1 volume needs exactly one id, and 0x05 is a one-byte varint of 5, beyond the
        // palette's ids 0 and 1.
        checkFailure(dir, "palette index out of range",
                mutate(buildValidRoot(), root -> {
                    root.putShort("Width", (short) 1);
                    root.putShort("Height", (short) 1);
                    root.putShort("Length", (short) 1);
                    root.putByteArray("BlockData", new byte[]{0x05});
                }),
                CorruptSchematicException.class, "palette id 5");
        // Damages the compressed file itself rather than the NBT tree, so this case fails in the
        // gzip/NBT layer before any schematic field is checked.
        checkTruncatedFile(dir, "truncated/corrupted gzip stream");

        Archetect.LOGGER.info("[SchemReaderValidationTest] {} passed, {} failed", passed, failed);
    }

    /**
     * Version 2, a 2x1x1 volume and a two-entry palette. BlockData {0, 1} in x order puts air at
     * x=0 and stone at x=1, which checkSuccess verifies.
     */
    private static CompoundTag buildValidRoot() {
        CompoundTag root = new CompoundTag();
        root.putInt("Version", 2);
        root.putInt("DataVersion", 4903);
        root.putShort("Width", (short) 2);
        root.putShort("Height", (short) 1);
        root.putShort("Length", (short) 1);
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:air", 0);
        palette.putInt("minecraft:stone", 1);
        root.put("Palette", palette);
        root.putByteArray("BlockData", new byte[]{0x00, 0x01});
        CompoundTag metadata = new CompoundTag();
        metadata.putString("Name", "ValidationFixture");
        metadata.putString("Author", "Archetect");
        root.put("Metadata", metadata);
        return root;
    }

    /**
     * Applies the edit to the given tag and returns that same instance, so a case can be built in
     * one expression.
     */
    private static CompoundTag mutate(CompoundTag root, Consumer<CompoundTag> mutation) {
        mutation.accept(root);
        return root;
    }

    private static void checkSuccess(Path dir, String caseName, CompoundTag root) {
        try {
            Path path = writeSchem(dir, caseName, root);
            SchematicData data = SchemReader.read(path);
            // Decoding only counts as correct if both ids map back through the palette: (0,0,0) to
            // air and (1,0,0) to stone.
            if (!"minecraft:air".equals(data.getBlockState(0, 0, 0))
                    || !"minecraft:stone".equals(data.getBlockState(1, 0, 0))) {
                fail(caseName, "read succeeded but decoded the wrong block states");
                return;
            }
            pass(caseName, "read succeeded with correct data, as expected");
        } catch (IOException unexpected) {
            fail(caseName, "expected success but got "
                    + unexpected.getClass().getSimpleName() + ": " + unexpected.getMessage());
        }
    }

    private static void checkFailure(Path dir, String caseName, CompoundTag root,
                                     Class<? extends SchematicFormatException> expectedType,
                                     String messageFragment) {
        try {
            Path path = writeSchem(dir, caseName, root);
            SchematicData data = SchemReader.read(path);
            // Reaching this line means the defect went undetected; the decoded dimensions are
            // logged to show what the reader accepted.
            fail(caseName, "expected " + expectedType.getSimpleName()
                    + " but read succeeded and produced data: "
                    + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength());
        } catch (IOException e) {
            // Any IOException, including one that is not a SchematicFormatException, goes to
            // assertException, which decides by type and message.
            assertException(caseName, e, expectedType, messageFragment);
        }
    }

    private static void checkTruncatedFile(Path dir, String caseName) {
        try {
            Path validPath = writeSchem(dir, "truncated-source", buildValidRoot());
            byte[] fullBytes = Files.readAllBytes(validPath);
            // Keeps only the first half of the gzip bytes, so the stream ends mid-data; for
            // example, a 120-byte file becomes 60 bytes.
            byte[] truncated = Arrays.copyOf(fullBytes, fullBytes.length / 2);
            // Uses a fixed name distinct from the source file's, so the intact file written above
            // stays next to the cut copy.
            Path truncatedPath = dir.resolve("truncated.schem");
            Files.write(truncatedPath, truncated);

            SchematicData data = SchemReader.read(truncatedPath);
            fail(caseName, "expected CorruptSchematicException but read succeeded and produced data: "
                    + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength());
        } catch (IOException e) {
            assertException(caseName, e, CorruptSchematicException.class, "truncated");
        }
    }

    private static void assertException(String caseName, IOException actual,
                                        Class<? extends SchematicFormatException> expectedType,
                                        String messageFragment) {
        // The type is checked first, so a wrong type is reported even if its message would match.
        if (!expectedType.isInstance(actual)) {
            fail(caseName, "expected " + expectedType.getSimpleName()
                    + " but got " + actual.getClass().getSimpleName() + ": " + actual.getMessage());
            return;
        }
        // A null fragment skips the message check. Otherwise a null message fails, and the match
        // ignores case, so a message "Truncated BlockData" satisfies "truncated".
        if (messageFragment != null
                && (actual.getMessage() == null
                || !actual.getMessage().toLowerCase().contains(messageFragment.toLowerCase()))) {
            fail(caseName, "got the right exception type (" + expectedType.getSimpleName()
                    + ") but message didn't mention '" + messageFragment + "': " + actual.getMessage());
            return;
        }
        pass(caseName, expectedType.getSimpleName() + ": " + actual.getMessage());
    }

    private static Path writeSchem(Path dir, String caseName, CompoundTag root) throws IOException {
        // Each run of characters other than letters and digits becomes one dash; for example,
        // "palette index out of range" gives palette-index-out-of-range.schem.
        Path path = dir.resolve(caseName.replaceAll("[^a-zA-Z0-9]+", "-") + ".schem");
        NbtIo.writeCompressed(root, path);
        return path;
    }

    private static void pass(String caseName, String detail) {
        passed++;
        Archetect.LOGGER.info("[SchemReaderValidationTest] PASS - {}: {}", caseName, detail);
    }

    private static void fail(String caseName, String detail) {
        failed++;
        Archetect.LOGGER.error("[SchemReaderValidationTest] FAIL - {}: {}", caseName, detail);
    }
}
