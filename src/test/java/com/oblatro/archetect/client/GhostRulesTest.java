/*
 * Checks the ghost preview's rules in one game started once for the class in a temporary game
 * folder: layer stepping, anchor rows edited by click and by typing, rotate and flip applied
 * together to cells, block states and entities, a cube drawn for blocks whose model has no quads,
 * and how a failed load is reported. Every test begins from Ghost.reset(), so none depends on what
 * an earlier one loaded, turned or stepped. Results are read from render-frame lines, screen text
 * and the mod's log file.
 */
package com.oblatro.archetect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblatro.archetect.ArchetectPaths;
import com.oblatro.archetect.schematic.LitematicReader;
import com.oblatro.archetect.schematic.PackedBlockArray;
import com.oblatro.archetect.schematic.SchematicData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the ghost flow rests on: layer steps, anchor rows, the turn and flip, the fallback cube, and load errors. */
class GhostRulesTest {
    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws IOException {
        mc = Play.start(gameDir);
        // Runs once, after the game has started and before any test loads a file by name from the
        // folder.
        Ghost.writeFolder();
    }

    @BeforeEach
    void fresh() {
        // Runs before every test, so each one starts from what Ghost.reset() restores and not from
        // the previous test's layer, turn or loaded schematic.
        Ghost.reset();
    }

    @Test
    void layerStepsStartAtTheBottomClampToTheHeightAndTheToggleRemembersTheLayer() {
        SchematicPlacement.previousLayer();
        assertEquals(0, SchematicPlacement.currentLayer());
        SchematicPlacement.previousLayer();
        assertEquals(0, SchematicPlacement.currentLayer());
        // Starting at layer 0 with a height of 3, the four steps go 1, 2, 2, 2, because layers run
        // only from 0 to 2.
        for (int i = 0; i < 4; i++) {
            SchematicPlacement.nextLayer(3);
        }
        assertEquals(2, SchematicPlacement.currentLayer());
        SchematicPlacement.previousLayer();
        // The step back leaves layer 1, and the toggle then switches to all layers.
        SchematicPlacement.toggleLayerMode();
        assertEquals(SchematicPlacement.ALL_LAYERS, SchematicPlacement.currentLayer());
        // A step from all layers starts again at the bottom (0), not at the layer the toggle
        // remembers.
        SchematicPlacement.nextLayer(3);
        assertEquals(0, SchematicPlacement.currentLayer());
        SchematicPlacement.nextLayer(3);
        // The toggle comes back to layer 1, the last single layer, even after showAllLayers().
        SchematicPlacement.showAllLayers();
        SchematicPlacement.toggleLayerMode();
        assertEquals(1, SchematicPlacement.currentLayer());
    }

    @Test
    void anchorRowsStepAndTakeTypedValuesAndBadTextKeepsTheOpeningValue() {
        SchematicPlacement.setAnchor(new BlockPos(10, -60, 20));
        // Row 1 is X, as the box checked at the end shows. The trace is x 10+1 = 11, y -60-1 =
        // -61, and z typed as -7.
        Play.lines("key key.archetect.open_controls", "click +#1", "click -#2", "type 3 -7");
        assertEquals(new BlockPos(11, -61, -7), SchematicPlacement.anchor());
        Play.lines("type 1 abc");
        assertEquals(10, SchematicPlacement.anchor().getX());
        // Once the bad text has put the anchor x back to 10, a minus click gives -1 and not 9, so
        // the step does not start from the restored anchor value. The box is then rewritten to
        // show -1.
        Play.lines("click -#1");
        assertEquals(new BlockPos(-1, -61, -7), SchematicPlacement.anchor());
        assertTrue(Ghost.shows("EditBox 1 \"X\" value \"-1\""));
    }

    @Test
    void flipThenRotateTurnsCellsStatesAndEntitiesTogether() {
        Ghost.load("Stand.archetect");
        Play.lines("click Done", "click Rotate");
        // After the rotate alone, the torch facing east turns to face south and the stand's cells
        // move to x -3 and x 0.
        assertEquals(List.of("block 0 -60 0 minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false] alpha 128",
                "block 0 -59 1 minecraft:oak_log[axis=z] alpha 128",
                "block -3 -59 2 minecraft:wall_torch[facing=south] alpha 128",
                "entity minecraft:armor_stand -0.50 -59.00 2.50 yaw 120.0 alpha 128"), shapes());

        Play.lines("click Flip");
        // The flip mirrors z cell by cell (1 becomes -1, 2 becomes -2) and the entity follows it
        // (2.50 becomes -1.50). Its yaw goes to 180 - 120 = 60, and the torch turns from south to
        // north. The stairs at the origin face east, so they stay as they are.
        assertEquals(List.of("block 0 -60 0 minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false] alpha 128",
                "block 0 -59 -1 minecraft:oak_log[axis=z] alpha 128",
                "block -3 -59 -2 minecraft:wall_torch[facing=north] alpha 128",
                "entity minecraft:armor_stand -0.50 -59.00 -1.50 yaw 60.0 alpha 128"), shapes());
        // shapes() filters out stone, so a stone cell of the turned ghost is checked here on the
        // full frame.
        assertTrue(mc.renderFrame().contains("block -1 -60 -2 minecraft:stone alpha 128"));

        List<String> palette = SchematicGhostRenderer.loadedSchematic().getPalette();
        // Air-like and unspecified palette entries resolve to no state at all. A real entry
        // resolves with the current turn and flip applied, so the stored east torch comes back as
        // north.
        assertNull(SchematicGhostRenderer.resolvedState(palette.indexOf("minecraft:cave_air")));
        assertNull(SchematicGhostRenderer.resolvedState(palette.indexOf("archetect:unspecified")));
        assertEquals("minecraft:wall_torch[facing=north]",
                SchematicGhostRenderer.resolvedState(palette.indexOf("minecraft:wall_torch[facing=east]")).toString());
    }

    @Test
    void blocksWhoseModelHasNoQuadsShowAsACubeOfTheirParticleSprite() {
        // The first argument is the cell count, as in PrintPlay.schematic. Cell 0 is left unset
        // and still draws the chest, palette entry 0.
        PackedBlockArray blocks = new PackedBlockArray(3, 3);
        blocks.set(1, 1);
        blocks.set(2, 2);
        SchematicGhostRenderer.load(new SchematicData(3, 1, 1, new ArrayList<>(List.of("minecraft:chest[facing=south]",
                "minecraft:red_bed[facing=east]", "minecraft:stone")), blocks));
        // The chest and the bed, whose models have no quads, are drawn as cubes named after their
        // block textures, while stone keeps its normal block line.
        assertEquals(List.of("fallback cube 5 -60 5 minecraft:block/chest alpha 128",
                "fallback cube 6 -60 5 minecraft:block/red_bed alpha 128", "block 7 -60 5 minecraft:stone alpha 128"),
                mc.renderFrame());
    }

    @Test
    void aFailedLoadShowsAndLogsTheReadersOwnMessage() throws IOException {
        Path file = ArchetectPaths.schematicsDir().resolve("broken.litematic");
        // The file is read directly first so that the expected message is the reader's own exact
        // text, not a copy written into the test.
        String reason = assertThrows(IOException.class, () -> LitematicReader.read(file)).getMessage();
        Ghost.load("broken.litematic");
        assertTrue(Ghost.shows("\"Failed to load broken.litematic: " + reason + "\""), Ghost.screen()::toString);
        List<String> log = Files.readAllLines(ArchetectPaths.logsDir().resolve("archetect.log"));
        // Only the last log line is checked, so earlier log lines from other tests don't matter.
        assertTrue(log.getLast().endsWith(" Load failed: broken.litematic: " + reason), log::toString);
        // After the failure nothing is loaded, because reset() cleared the previous schematic and
        // the failed load put nothing in its place.
        assertNull(SchematicGhostRenderer.loadedSchematic());
    }

    /** The frame without the stone cells. */
    private static List<String> shapes() {
        return mc.renderFrame().stream().filter(l -> !l.contains("minecraft:stone")).toList();
    }
}
