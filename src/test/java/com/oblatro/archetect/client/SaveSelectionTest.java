/*
 * Runs the selection and save jobs the way a player would, in one game for the class, with the
 * corners cleared before each test. The tests cover the stick's corner clicks, the Save screen's
 * rows, name and format, the chunk-coverage gate that enables Save, writing and loading the result
 * back, saving from cached chunks after they unload, and the outline gizmos with the temporary
 * cache. Results are read from selection points, screen widgets, frame lines, files and the log.
 */
package com.oblatro.archetect.client;

import static com.oblatro.archetect.client.Play.block;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.oblatro.archetect.ArchetectPaths;
import com.oblatro.archetect.client.cache.TempSelectionCache;
import com.oblatro.archetect.schematic.CapturedEntity;
import com.oblatro.archetect.schematic.SchematicData;
import com.oblatro.archetect.schematic.SchematicFixtures;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The selection and save jobs, each run through the console start the way a player runs it. */
class SaveSelectionTest {
    /**
     * The outline line expected for the selection from x 0 to 2 at y -60 and z 0, drawn in the
     * covered colour and width.
     */
    static final String COVERED = "gizmo cuboid AABB[0.0, -60.0, 0.0] -> [3.0, -59.0, 1.0] stroke FF00E5A0 width 2.5";

    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = Play.start(gameDir);
    }

    /** Each test starts with no selection, as after a fresh start. */
    @BeforeEach
    void clearSelection() {
        SchematicSelection.setPoint1(null);
        SchematicSelection.setPoint2(null);
    }

    @Test
    void stickSetsTheCornersOnlyWhileTheSelectionShows() {
        Play.lines("join sp stick", "creative on", "hold stick", "key key.archetect.open_save", "esc",
            "attack 2 -61 2", "use 4 -61 5");
        assertEquals(new BlockPos(2, -61, 2), SchematicSelection.point1());
        assertEquals(new BlockPos(4, -61, 5), SchematicSelection.point2());
        assertEquals("minecraft:grass_block[snowy=false]", block(2, -61, 2));

        // Another item places and breaks as usual and leaves the corners alone.
        Play.lines("hold oak_planks", "use 1 -61 0", "attack 3 -61 3");
        // Using planks on the block at y -61 places them on top, at y -60.
        assertEquals("minecraft:oak_planks", block(1, -60, 0));
        assertEquals("minecraft:air", block(3, -61, 3));
        // So does the stick once the overlay is hidden.
        Play.lines("key key.archetect.open_save", "click Hide Overlay", "esc", "hold stick", "attack 6 -61 6", "use 7 -61 7");
        assertEquals("minecraft:air", block(6, -61, 6));
        assertEquals(new BlockPos(2, -61, 2), SchematicSelection.point1());
        assertEquals(new BlockPos(4, -61, 5), SchematicSelection.point2());
    }

    @Test
    void saveScreenStartsAtThePlayerAndEditsCornersNameFormatAndOverlay() {
        // The player's block is (5, -60, -7), since -6.5 rounds down to -7.
        Play.lines("join sp screen", "tp 5.5 -60 -6.5", "key key.archetect.open_controls");
        var controls = mc.gui.screen();
        // The controls screen is passed as the parent, and Done returns to it.
        mc.gui.setScreen(new SaveSchematicScreen(controls));
        assertEquals(new BlockPos(5, -60, -7), SchematicSelection.point1());
        assertEquals(new BlockPos(5, -60, -7), SchematicSelection.point2());

        Play.lines("type 1 12", "click +#2", "click -#3", "type 6 oops");
        // Boxes 1 to 3 are corner 1 and boxes 4 to 6 are corner 2. The trace is x 12, y -60+1 =
        // -59 and z -7-1 = -8. The bad text "oops" leaves corner 2's z at 0.
        assertEquals(new BlockPos(12, -59, -8), SchematicSelection.point1());
        assertEquals(new BlockPos(5, -60, 0), SchematicSelection.point2());

        EditBox name = (EditBox) mc.gui.screen().children().stream()
            .filter(w -> w instanceof EditBox box && box.getMessage().getString().equals("Name")).findFirst().orElseThrow();
        assertEquals("Name File", name.getHint().getString());
        Play.lines("type 7 " + "n".repeat(70));
        // The name box keeps only 64 of the 70 characters typed.
        assertEquals(64, name.getValue().length());

        // The third click shows Schematic and the fourth comes back to Archetect.
        Play.lines("click Format", "click Format", "click Format");
        assertTrue(labels().contains("Format: Schematic"), labels()::toString);
        Play.lines("click Format");
        assertTrue(labels().contains("Format: Archetect"), labels()::toString);

        Play.lines("click Hide Overlay");
        assertFalse(SchematicSelection.visible());
        Play.lines("click Show Overlay");
        assertTrue(SchematicSelection.visible());
        Play.lines("click Done");
        assertEquals(controls, mc.gui.screen());
    }

    @Test
    void coverageGateIsRecheckedEveryTenTicksAndBeforeSaving() {
        Play.lines("join sp gate", "key key.archetect.open_save");
        // The opening selection is the player's own block, which lies in one chunk.
        assertEquals("All 1 chunk(s) covered - ready to save.", coverage());
        assertTrue(button("Save").active);

        Play.lines("type 4 700");
        // x 0 to 700 covers chunks 0 to 43, which is 44 chunks. Chunks 9 and up, 35 of them, are
        // missing. Their block origins are listed 20 at a time, and 35 - 20 = 15 more.
        assertEquals("35 of 44 chunk(s) not yet available - walk there to load them. Missing: 144,0, 160,0, 176,0, "
            + "192,0, 208,0, 224,0, 240,0, 256,0, 272,0, 288,0, 304,0, 320,0, 336,0, 352,0, 368,0, 384,0, 400,0, "
            + "416,0, 432,0, 448,0, and 15 more", coverage());
        assertFalse(button("Save").active);

        // Walking there loads them; the screen sees it at its next check, ten ticks after the last.
        Play.lines("type 4 200", "tp 100 -60 0", "tick 7");
        assertTrue(coverage().startsWith("4 of 13 chunk(s)"), coverage());
        Play.lines("tick");
        assertEquals("All 13 chunk(s) covered - ready to save.", coverage());

        // Hidden, the selection is not held in memory; walking away leaves Save stale until pressed.
        Play.lines("click Hide Overlay", "tp 1000 -60 0", "click Save", "wait");
        // Save rechecks coverage first: all 13 chunks are now gone, so it writes nothing.
        assertTrue(coverage().startsWith("13 of 13 chunk(s) not yet available"), coverage());
        assertFalse(Files.exists(ArchetectPaths.schematicsDir().resolve("schematic.archetect")));
    }

    @Test
    void saveWritesTheRegionWithItsEntitiesAndItLoadsBackThroughTheLoadScreen() throws Exception {
        Play.lines("join sp save", "creative on", "hold crafting_table", "use 2 -61 0", "hold armor_stand", "use 1 -61 1",
            "hold stick", "key key.archetect.open_save", "esc", "attack 0 -61 0", "use 3 -59 3",
            "key key.archetect.open_save", "type 7 my/house.v2", "click Save");
        Play.settle();
        // Slash and dot in the typed name come out as underscores.
        Path file = ArchetectPaths.schematicsDir().resolve("my_house_v2.archetect");
        assertEquals("Saved " + file, status());

        SchematicData data = SchematicFixtures.load(file);
        assertEquals(List.of(4, 3, 4), List.of(data.getWidth(), data.getHeight(), data.getLength()));
        assertEquals("minecraft:crafting_table", data.getBlockState(2, 1, 0));
        assertEquals(List.of("my_house_v2", "Player", SharedConstants.WORLD_VERSION),
            List.of(data.getName(), data.getAuthor(), data.getDataVersion()));
        CapturedEntity stand = data.getEntities().get(0);
        assertEquals(1, data.getEntities().size());
        // Entity positions are relative to the region's low corner, so 1.5, -60 - -61 = 1.0 and
        // 1.5, while the stored NBT Pos keeps the world y.
        assertEquals(List.of("minecraft:armor_stand", 1.5, 1.0, 1.5), List.of(stand.id(), stand.x(), stand.y(), stand.z()));
        assertEquals(-60.0, stand.nbt().getListOrEmpty("Pos").getDoubleOr(1, 0));
        String regions = Files.readString(gameDir.resolve("config/archetect/cache/saved-regions.json"));
        assertTrue(regions.contains("\"serverKey\": \"sp:save\"") && regions.contains("\"maxX\": 3"), regions);

        Play.lines("key key.archetect.open_controls", "click Load Schematic");
        Play.settle();
        ObjectSelectionList<?> list = (ObjectSelectionList<?>) mc.gui.screen().children().get(0);
        var entry = list.children().stream()
            .filter(e -> e.getNarration().getString().equals("my_house_v2.archetect")).findFirst().orElseThrow();
        // The entry is chosen by pointing just inside its content area before clicking Load.
        Play.lines("mouse " + (entry.getContentX() + 2) + " " + (entry.getContentY() + 2), "click Load");
        Play.settle();
        SchematicData loaded = SchematicGhostRenderer.loadedSchematic();
        for (int y = 0; y < 3; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    // Each loaded cell must equal the world block at the same offset from y -61.
                    String world = BlockStateParser.serialize(mc.level.getBlockState(new BlockPos(x, y - 61, z)));
                    assertEquals(world, loaded.getBlockState(x, y, z), x + " " + y + " " + z);
                }
            }
        }
    }

    @Test
    void failedWriteShowsTheReasonAndLogsIt() throws Exception {
        // A directory already at the target name makes the write fail.
        Files.createDirectories(ArchetectPaths.schematicsDir().resolve("taken.archetect"));
        Play.lines("join sp fail", "key key.archetect.open_save", "type 7 taken", "click Save");
        Play.settle();
        assertTrue(status().startsWith("Save failed: ") && status().endsWith("taken.archetect: Is a directory"), status());
        String log = Files.readString(ArchetectPaths.logsDir().resolve("archetect.log"));
        assertTrue(log.contains(" Save failed: taken.archetect: "), log);
    }

    @Test
    void regionSeenEarlierIsSavedFromTheCacheAfterItUnloaded() throws Exception {
        SchematicSelection.setVisible(false);
        Play.lines("join sp far", "tp 300 -60 0", "hold crafting_table", "use 301 -61 0", "tp 0 -60 0");
        Play.settle();
        // Chunk 18 holds x 288 to 303 and is unloaded after the walk back to x 0.
        assertNull(mc.level.getChunkSource().getChunkNow(18, 0));

        Play.lines("key key.archetect.open_save", "type 1 300", "type 2 -61", "type 3 0", "type 4 302", "type 5 -60",
            "type 6 2", "type 7 cached");
        // The unloaded chunk still counts as covered, since it was seen earlier.
        assertEquals("All 1 chunk(s) covered - ready to save.", coverage());
        Play.lines("click Save");
        Play.settle();
        SchematicData data = SchematicFixtures.load(ArchetectPaths.schematicsDir().resolve("cached.archetect"));
        assertEquals("minecraft:crafting_table", data.getBlockState(1, 1, 0));
        assertEquals("minecraft:grass_block[snowy=false]", data.getBlockState(2, 0, 2));
        // No unspecified cells means the whole region came from the cache.
        assertEquals(0, data.countUnspecified());
    }

    @Test
    void outlineShowsTheSelectionAndItsChunksAndArmsTheTemporaryCacheWhileVisible() {
        Play.lines("join sp outline", "key key.archetect.open_save", "type 4 2");
        // Typing a corner with the overlay shown arms the temporary cache.
        assertTrue(TempSelectionCache.status().armed());
        // The screen pauses the game, so the loaded chunks are held once it closes.
        Play.lines("esc", "tick 2");
        Play.settle();
        // The outline is unknown (grey) for the tick that sees the cache change, then re-checked.
        Play.lines("tick 2");
        // Both lines are identical: the selection and its single chunk are drawn alike when
        // covered.
        assertEquals(List.of(COVERED, COVERED), gizmos());
        assertEquals(1, TempSelectionCache.status().heldChunks());

        // Chunks 9 to 12 are out of reach: the whole box shows gaps, the nine nearby chunks covered.
        Play.lines("key key.archetect.open_save", "type 4 200", "tick");
        List<String> frame = gizmos();
        assertEquals("gizmo cuboid AABB[0.0, -60.0, 0.0] -> [201.0, -59.0, 1.0] stroke FFFF4040 width 5.0", frame.get(0));
        // The first line is the whole box in the gap colour, followed by the nine covered chunk
        // boxes 0 to 8, which makes 10. Chunk 8 runs from x 128 to 144.
        assertEquals(10, frame.size());
        assertTrue(frame.contains("gizmo cuboid AABB[128.0, -60.0, 0.0] -> [144.0, -59.0, 1.0] stroke FF00E5A0 width 2.5"), frame::toString);

        Play.lines("click Hide Overlay", "tick");
        assertEquals(List.of(), gizmos());
        // Hiding the overlay disarms the cache and releases its chunks.
        assertFalse(TempSelectionCache.status().armed());
        assertEquals(0, TempSelectionCache.status().heldChunks());
    }

    /** The gizmo lines of a frame (a ghost loaded by another test draws too). */
    static List<String> gizmos() {
        return Minecraft.getInstance().renderFrame().stream().filter(l -> l.startsWith("gizmo ")).toList();
    }

    static List<String> labels() {
        return Minecraft.getInstance().gui.screen().children().stream().map(w -> w.getMessage().getString()).toList();
    }

    static AbstractWidget button(String label) {
        return Minecraft.getInstance().gui.screen().children().stream().filter(w -> w.getMessage().getString().equals(label))
            .findFirst().orElseThrow();
    }

    /** The Save screen's coverage line (its first text block). */
    static String coverage() {
        // Relies on the coverage text being the first MultiLineTextWidget on the screen.
        return texts().get(0);
    }

    /** The Save screen's status line (its second text block). */
    static String status() {
        return texts().get(1);
    }

    private static List<String> texts() {
        return Minecraft.getInstance().gui.screen().children().stream().filter(MultiLineTextWidget.class::isInstance)
            .map(w -> w.getMessage().getString()).toList();
    }
}
