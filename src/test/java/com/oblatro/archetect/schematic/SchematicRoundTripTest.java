/*
 * Saves the shared sample through SchematicLoader in each format, chosen by file extension, then
 * loads it back and compares what that format is expected to keep. For three formats that is name,
 * author and data version; for the legacy one it is size, palette and every block. A third test
 * builds a legacy file by hand, with numeric ids and data bytes, and checks that they come back as
 * modern block state strings.
 */
package com.oblatro.archetect.schematic;

import static com.oblatro.archetect.schematic.SchematicFixtures.load;
import static com.oblatro.archetect.schematic.SchematicFixtures.sample;
import static com.oblatro.archetect.schematic.SchematicFixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each format written by its writer and read back by its reader, both through SchematicLoader. */
class SchematicRoundTripTest {

    @TempDir
    Path dir;

    /** Blocks and entities are the validation suites' round-trip cases; the metadata is not. */
    @Test
    void schemLitematicAndArchetectKeepTheirMetadata() throws Exception {
        SchematicData original = sample();
        // The upper-case Sample.ARCHETECT shows that the extension is matched regardless of case.
        for (String fileName : List.of("sample.schem", "sample.litematic", "Sample.ARCHETECT")) {
            SchematicData reloaded = roundTrip(original, fileName);
            // Comparing lists reports all three fields in one failure, labelled with the file
            // name.
            assertEquals(List.of(original.getName(), original.getAuthor(), original.getDataVersion()),
                    List.of(reloaded.getName(), reloaded.getAuthor(), reloaded.getDataVersion()), fileName);
        }
    }

    @Test
    void legacySchematicKeepsBlocks() throws Exception {
        SchematicData original = sample();
        SchematicData reloaded = roundTrip(original, "sample.schematic");
        assertEquals(List.of(original.getWidth(), original.getHeight(), original.getLength()),
                List.of(reloaded.getWidth(), reloaded.getHeight(), reloaded.getLength()));
        // Equal in order, which holds because the sample first uses each palette id in palette
        // order.
        assertEquals(original.getPalette(), reloaded.getPalette());
        for (int i = 0; i < original.getBlocks().size(); i++) {
            // Compared one at a time so a failure names the block index.
            assertEquals(original.getBlocks().get(i), reloaded.getBlocks().get(i), "block " + i);
        }
    }

    /** Ids and data bytes as a pre-1.13 editor writes them, 2x1x2, with no AddBlocks. */
    @Test
    void legacyFileReadsThroughTheLegacyTable() throws Exception {
        CompoundTag root = new CompoundTag();
        root.putString("Materials", "Alpha");
        root.putShort("Width", (short) 2);
        root.putShort("Height", (short) 1);
        root.putShort("Length", (short) 2);
        // In this one-layer file the index is z * width + x: (1, 0, 0) is index 1, id 17 with data
        // 8, and (0, 0, 1) is index 2, id 35 with data 14.
        root.putByteArray("Blocks", new byte[] {1, 17, 35, 0});
        root.putByteArray("Data", new byte[] {1, 8, 14, 0});
        Path file = dir.resolve("legacy.schematic");
        NbtIo.writeCompressed(root, file);

        SchematicData data = load(file);
        assertEquals(List.of(2, 1, 2), List.of(data.getWidth(), data.getHeight(), data.getLength()));
        assertEquals("minecraft:granite", data.getBlockState(0, 0, 0));
        assertEquals("minecraft:oak_log[axis=z]", data.getBlockState(1, 0, 0));
        assertEquals("minecraft:red_wool", data.getBlockState(0, 0, 1));
    }

    /**
     * The file name's extension chooses both the writer and the reader.
     */
    private SchematicData roundTrip(SchematicData data, String fileName) throws Exception {
        Path file = dir.resolve(fileName);
        save(data, file);
        return load(file);
    }
}
