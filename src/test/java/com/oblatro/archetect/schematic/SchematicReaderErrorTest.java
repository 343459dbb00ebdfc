/*
 * Each nested class targets one file extension and passes assertLoadFails a change to the NBT
 * root. That helper saves the fixture sample with the format's writer, reads the file back as raw
 * compressed NBT, applies the change, writes it over the same file and loads it. It then expects a
 * given exception type whose message contains a given fragment. loadFailure unwraps the two layers
 * a failed load arrives in: the future's ExecutionException and the UncheckedIOException inside
 * it. The two top-level tests cover failures that come before any tag is checked: a cut-off gzip
 * stream and an extension that no reader or writer handles.
 */
package com.oblatro.archetect.schematic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checks each reader makes, seen through SchematicLoader.loadAsync: a valid file of the format
 * (written by its writer) is broken in one place, and the load must fail with the reader's typed
 * exception and message inside an UncheckedIOException. The cases the hand-run validation suites
 * already run are not repeated here.
 */
class SchematicReaderErrorTest {

    /**
     * Not static, so each test, nested ones included, gets a fresh folder, and the fixed name
     * 'broken' plus extension never meets an earlier file.
     */
    @TempDir
    Path dir;

    @Nested
    class Schem {

        @Test
        void negativeDimension() throws Exception {
            // The sample is 3 wide and 4 long, so with Height -1 the message reads 3x-1x4.
            assertLoadFails(".schem", root -> root.putShort("Height", (short) -1),
                    InvalidSchematicSchemaException.class, "Invalid dimensions 3x-1x4");
        }

        @Test
        void paletteIdsCollide() throws Exception {
            // Gives stone the id 0, which another palette name already uses, so two names share
            // one id.
            assertLoadFails(".schem", root -> root.getCompound("Palette").get().putInt("minecraft:stone", 0),
                    CorruptSchematicException.class, "Palette id 0 is used by both");
        }

        @Test
        void paletteMaxDisagrees() throws Exception {
            // The palette holds 3 entries, so a PaletteMax of 9 no longer agrees with it.
            assertLoadFails(".schem", root -> root.putInt("PaletteMax", 9), CorruptSchematicException.class, "PaletteMax says 9");
        }
    }

    @Nested
    class Litematic {

        @Test
        void regionWithoutSize() throws Exception {
            // The writer names the sample's single region 'Main', which is also the name the
            // region helper reads.
            assertLoadFails(".litematic", root -> region(root).remove("Size"),
                    InvalidSchematicSchemaException.class, "Region 'Main' is missing 'Size'");
        }

        @Test
        void paletteEntryWithoutName() throws Exception {
            // Entry 1 must exist in the written palette; if it were missing, getCompoundOrEmpty
            // would return a detached empty tag and the file would not change.
            assertLoadFails(".litematic",
                    root -> region(root).getList("BlockStatePalette").get().getCompoundOrEmpty(1).remove("Name"),
                    InvalidSchematicSchemaException.class, "BlockStatePalette entry 1 is missing 'Name'");
        }

        /**
         * The 24 blocks at 2 bits each take 48 bits, so this single long covers the whole region.
         */
        @Test
        void blockStatesOutOfPalette() throws Exception {
            // All bits set: at 2 bits an entry, every block asks for id 3 of a 3-entry palette.
            assertLoadFails(".litematic", root -> region(root).put("BlockStates", new LongArrayTag(new long[] {-1L})),
                    CorruptSchematicException.class, "references palette id 3");
        }

        /**
         * Optional.get throws if the written file lacks Regions or Main, which fails the test
         * before any load runs.
         */
        private static CompoundTag region(CompoundTag root) {
            return root.getCompound("Regions").get().getCompound("Main").get();
        }
    }

    @Nested
    class Legacy {

        @Test
        void missingBlocks() throws Exception {
            // Only the quoted tag name is matched, not the wording around it.
            assertLoadFails(".schematic", root -> root.remove("Blocks"), InvalidSchematicSchemaException.class, "'Blocks'");
        }

        @Test
        void zeroWidth() throws Exception {
            // Zero is refused as well as negatives, and the message shows 0x2x4 from the sample's
            // height 2 and length 4.
            assertLoadFails(".schematic", root -> root.putShort("Width", (short) 0),
                    InvalidSchematicSchemaException.class, "Invalid dimensions 0x2x4");
        }

        @Test
        void dataOfWrongLength() throws Exception {
            // The sample has 24 blocks, so Data needs exactly 24 bytes, one per block.
            assertLoadFails(".schematic", root -> root.putByteArray("Data", new byte[1]),
                    CorruptSchematicException.class, "'Data' has 1 entries, expected exactly 24");
        }
    }

    @Nested
    class Archetect {

        @Test
        void newerFormatVersion() throws Exception {
            // Version 2 is above what the reader supports, and it is reported with its own
            // exception type rather than as a malformed file.
            assertLoadFails(".archetect", root -> root.putInt("ArchetectVersion", 2),
                    UnsupportedSchematicVersionException.class, "Archetect format version 2 is not supported");
        }

        @Test
        void missingDataVersion() throws Exception {
            assertLoadFails(".archetect", root -> root.remove("DataVersion"),
                    InvalidSchematicSchemaException.class, "'DataVersion'");
        }

        @Test
        void emptyPalette() throws Exception {
            // An empty compound, unlike a missing tag, reaches the reader and must still be
            // rejected.
            assertLoadFails(".archetect", root -> root.put("Palette", new CompoundTag()),
                    InvalidSchematicSchemaException.class, "Palette tag is empty");
        }

        @Test
        void entityWithoutId() throws Exception {
            // An empty compound becomes entry 0 of the list, so that entry has no Id.
            assertLoadFails(".archetect", root -> root.put("Entities", entities(new CompoundTag())),
                    InvalidSchematicSchemaException.class, "Entities entry 0 is missing 'Id'");
        }

        @Test
        void entityPosOfTwo() throws Exception {
            // Pos holds two empty compounds, and the expected message is about the count of 2, not
            // about the entries holding no numbers.
            CompoundTag entity = new CompoundTag();
            entity.putString("Id", "minecraft:painting");
            ListTag pos = new ListTag();
            pos.add(new CompoundTag());
            pos.add(new CompoundTag());
            entity.put("Pos", pos);
            assertLoadFails(".archetect", root -> root.put("Entities", entities(entity)),
                    InvalidSchematicSchemaException.class, "has a 'Pos' list of size 2, expected 3");
        }

        /**
         * Wraps one entry as the whole Entities list.
         */
        private static ListTag entities(CompoundTag entry) {
            ListTag list = new ListTag();
            list.add(entry);
            return list;
        }
    }

    @Test
    void truncatedGzipIsCorrupt() throws Exception {
        Path valid = dir.resolve("valid.archetect");
        SchematicFixtures.save(SchematicFixtures.sample(), valid);
        byte[] bytes = Files.readAllBytes(valid);
        Path truncated = dir.resolve("truncated.archetect");
        // Keeping half the bytes cuts the gzip stream mid-way, so it cannot be read to its end.
        Files.write(truncated, Arrays.copyOf(bytes, bytes.length / 2));

        IOException e = loadFailure(truncated);
        assertInstanceOf(CorruptSchematicException.class, e);
        assertTrue(e.getMessage().startsWith("Could not read 'truncated.archetect' as gzip-compressed NBT"), e.getMessage());
        // The underlying read failure must be kept as the cause, not dropped.
        assertNotNull(e.getCause());
    }

    @Test
    void unknownExtensionFailsLoadAndSave() throws Exception {
        Path text = dir.resolve("notes.txt");
        Files.writeString(text, "not a schematic");
        ExecutionException load = assertThrows(ExecutionException.class,
                () -> SchematicFixtures.load(text));
        // The load fails with a bare IllegalArgumentException as its cause, not one wrapped in
        // UncheckedIOException as the format errors are.
        assertInstanceOf(IllegalArgumentException.class, load.getCause());
        assertTrue(load.getCause().getMessage().contains("'notes.txt'"), load.getCause().getMessage());

        Path nbt = dir.resolve("sample.nbt");
        ExecutionException save = assertThrows(ExecutionException.class,
                () -> SchematicFixtures.save(SchematicFixtures.sample(), nbt));
        assertInstanceOf(IllegalArgumentException.class, save.getCause());
        // Saving as .nbt is refused the same way, before any file is created.
        assertFalse(Files.exists(nbt));
    }

    /** Saves the sample as {@code extension}, breaks its NBT root, and checks the load's failure. */
    private void assertLoadFails(String extension, Consumer<CompoundTag> breakIt,
            Class<? extends SchematicFormatException> type, String messagePart) throws Exception {
        Path file = dir.resolve("broken" + extension);
        SchematicFixtures.save(SchematicFixtures.sample(), file);
        // Every format here is read as gzip-compressed NBT, so the raw root can be edited directly
        // without going through the loader.
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        breakIt.accept(root);
        // Written over the saved file, so the load sees only the broken version.
        NbtIo.writeCompressed(root, file);

        IOException e = loadFailure(file);
        assertInstanceOf(type, e);
        assertTrue(e.getMessage().contains(messagePart), e.getMessage());
    }

    /** The checked error a failed load carries, unwrapped from its UncheckedIOException. */
    private static IOException loadFailure(Path file) {
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> SchematicFixtures.load(file));
        // The future's get wraps the failure in ExecutionException, whose cause must be an
        // UncheckedIOException; the checked exception inside that is returned.
        return assertInstanceOf(UncheckedIOException.class, e.getCause()).getCause();
    }
}
