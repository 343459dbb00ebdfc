package com.oblatro.archetect.schematic;

import static com.oblatro.archetect.schematic.SchematicFixtures.load;
import static com.oblatro.archetect.schematic.SchematicFixtures.sample;
import static com.oblatro.archetect.schematic.SchematicFixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each format written by its writer and read back by its reader, both through SchematicLoader. */
class SchematicRoundTripTest {

    @TempDir
    Path dir;

    @Test
    void schemKeepsBlocksAndMetadata() throws Exception {
        SchematicData original = sample();
        SchematicData reloaded = roundTrip(original, "sample.schem");
        assertSameBlocks(original, reloaded);
        assertSameMetadata(original, reloaded);
    }

    @Test
    void litematicKeepsBlocksAndMetadata() throws Exception {
        SchematicData original = sample();
        SchematicData reloaded = roundTrip(original, "sample.litematic");
        assertSameBlocks(original, reloaded);
        assertSameMetadata(original, reloaded);
    }

    @Test
    void legacySchematicKeepsBlocks() throws Exception {
        SchematicData original = sample();
        assertSameBlocks(original, roundTrip(original, "sample.schematic"));
    }

    @Test
    void archetectKeepsBlocksMetadataAndEntities() throws Exception {
        SchematicData original = sample();
        original.setEntities(List.of(
                new CapturedEntity("minecraft:armor_stand", 1.5, 0.0, -2.25, 90.0f, -12.5f, entityNbt(7)),
                new CapturedEntity("minecraft:item_frame", 0.5, 1.0, 3.0, -45.25f, 0.0f, entityNbt(8))));
        SchematicData reloaded = roundTrip(original, "Sample.ARCHETECT");
        assertSameBlocks(original, reloaded);
        assertSameMetadata(original, reloaded);
        assertEquals(original.getEntities(), reloaded.getEntities());
    }

    /** Ids and data bytes as a pre-1.13 editor writes them, 2x1x2, with no AddBlocks. */
    @Test
    void legacyFileReadsThroughTheLegacyTable() throws Exception {
        CompoundTag root = new CompoundTag();
        root.putString("Materials", "Alpha");
        root.putShort("Width", (short) 2);
        root.putShort("Height", (short) 1);
        root.putShort("Length", (short) 2);
        root.putByteArray("Blocks", new byte[] {1, 17, 35, 76});
        // 76:0 has no entry, so that block falls back to 76:1.
        root.putByteArray("Data", new byte[] {1, 8, 14, 0});
        Path file = dir.resolve("legacy.schematic");
        NbtIo.writeCompressed(root, file);

        SchematicData data = load(file);
        assertEquals(List.of(2, 1, 2), List.of(data.getWidth(), data.getHeight(), data.getLength()));
        assertEquals("minecraft:granite", data.getBlockState(0, 0, 0));
        assertEquals("minecraft:oak_log[axis=z]", data.getBlockState(1, 0, 0));
        assertEquals("minecraft:red_wool", data.getBlockState(0, 0, 1));
        assertEquals("minecraft:redstone_wall_torch[facing=east,lit=true]", data.getBlockState(1, 0, 1));
    }

    private SchematicData roundTrip(SchematicData data, String fileName) throws Exception {
        Path file = dir.resolve(fileName);
        save(data, file);
        return load(file);
    }

    private static void assertSameBlocks(SchematicData expected, SchematicData actual) {
        assertEquals(List.of(expected.getWidth(), expected.getHeight(), expected.getLength()),
                List.of(actual.getWidth(), actual.getHeight(), actual.getLength()));
        assertEquals(expected.getPalette(), actual.getPalette());
        for (int i = 0; i < expected.getBlocks().size(); i++) {
            assertEquals(expected.getBlocks().get(i), actual.getBlocks().get(i), "block " + i);
        }
    }

    private static void assertSameMetadata(SchematicData expected, SchematicData actual) {
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getAuthor(), actual.getAuthor());
        assertEquals(expected.getDataVersion(), actual.getDataVersion());
    }

    /** Saved entity NBT with a world Pos unlike the entity's relative one, a nested compound and an int array. */
    private static CompoundTag entityNbt(int seed) {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("id", "minecraft:test_" + seed);
        nbt.putBoolean("Invisible", seed % 2 == 0);
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(100.5 + seed));
        pos.add(DoubleTag.valueOf(64.0));
        pos.add(DoubleTag.valueOf(-30.25));
        nbt.put("Pos", pos);
        CompoundTag item = new CompoundTag();
        item.putString("id", "minecraft:stick");
        item.putInt("count", seed);
        nbt.put("Item", item);
        nbt.put("UUID", new IntArrayTag(new int[] {seed, -seed, 3, 4}));
        return nbt;
    }
}
