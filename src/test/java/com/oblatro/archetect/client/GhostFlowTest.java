/*
 * Drives the ghost through the screens and keys a player uses: the Load screen, Schematic Controls
 * with its Rotate, Flip, Hide, Printer, delay and layer buttons, the key bindings, and Unload.
 * Every test starts from Ghost.reset, so the static placement, printer and settings state is the
 * same each time, and most tests write the folder with Ghost.writeFolder and load a file through
 * Ghost.load. Drawing is checked with mc.renderFrame, whose lines name each drawn block, entity or
 * gizmo along with its alpha.
 */
package com.oblatro.archetect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main flow as a player drives it: Load screen, Schematic Controls, key bindings, the ghost drawn, Unload. */
class GhostFlowTest {
    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = Play.start(gameDir);
    }

    @BeforeEach
    void fresh() {
        Ghost.reset();
    }

    @Test
    void loadScreenListsTheSchematicsLoadsOneUnderThePlayerAndReturns() throws Exception {
        // The folder is still empty here, so the screen first shows its no-schematics message;
        // after writeFolder, Done and reopening the screen rebuild the list.
        Play.lines("tp 3.5 -50 4.5", "key key.archetect.open_controls", "click Load Schematic");
        assertTrue(Ghost.shows("\"No schematics found in "), Ghost.screen()::toString);
        Path folder = Ghost.writeFolder();
        Play.lines("click Done", "click Load Schematic");
        // The names are in order ignoring case, so Stand.archetect comes after house.schem;
        // notes.txt and the folder.schem directory are left out, while the unreadable
        // broken.litematic stays in the list.
        assertEquals(List.of("broken.litematic", "house.schem", "Stand.archetect", "tiny.schematic"), Ghost.rows());
        assertTrue(Ghost.shows("Button \"Load\" inactive"));

        // Load stays inactive until a row is picked; y 66 is row 1, house.schem, by the spacing in
        // Ghost.load.
        Play.lines("mouse 200 66");
        assertTrue(Ghost.shows("Button \"Load\" active"));
        Play.lines("click Load");
        Play.settle();
        assertTrue(Ghost.shows("\"Loaded house.schem (3x2x4)\""), Ghost.screen()::toString);
        assertEquals(4, SchematicGhostRenderer.loadedSchematic().getLength());
        // The anchor takes the player's block x and z from 3.5 and 4.5, but its y is -60 even
        // though the player was sent to -50.
        assertEquals(new BlockPos(3, -60, 4), SchematicPlacement.anchor());

        // Open Folder prints an "[open]" line with the folder path to System.out. The stream is
        // swapped to capture that line and restored in finally, so later output isn't lost if the
        // click throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Play.lines("click Open Folder");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("[open] " + folder.toAbsolutePath()), printed::toString);
        Play.lines("click Done");
        assertInstanceOf(SchematicControlScreen.class, mc.gui.screen());
    }

    @Test
    void controlsTurnHideAndLayerTheGhostAndSetThePrinter() throws Exception {
        Ghost.writeFolder();
        Play.lines("key key.archetect.open_controls", "click Materials");
        // Materials is inactive until a schematic is loaded.
        assertTrue(Ghost.shows("Button \"Materials\" inactive"));
        Ghost.load("house.schem");
        Play.lines("click Done", "click Materials");
        assertInstanceOf(MaterialsListScreen.class, mc.gui.screen());

        Play.lines("esc", "click Rotate");
        assertEquals(Rotation.CLOCKWISE_90, SchematicPlacement.rotation());
        // One Rotate click earlier plus three here make four quarter turns, back to NONE; Flip
        // sets FRONT_BACK and Hide clears visibility.
        Play.lines("click Rotate", "click Rotate", "click Rotate", "click Flip", "click Hide");
        assertEquals(Rotation.NONE, SchematicPlacement.rotation());
        assertEquals(Mirror.FRONT_BACK, SchematicPlacement.mirror());
        assertFalse(SchematicPlacement.visible());
        Play.lines("click Show");
        assertTrue(SchematicPlacement.visible() && Ghost.shows("Button \"Hide\""));

        // Turning the printer on asks for confirmation, while turning it off does not.
        Play.lines("click Printer");
        assertInstanceOf(ConfirmScreen.class, mc.gui.screen());
        Play.lines("click Confirm");
        assertTrue(PrinterSettings.enabled() && Ghost.shows("\"Enabled\""));
        Play.lines("click Printer");
        assertTrue(!PrinterSettings.enabled() && Ghost.shows("\"Disabled\""));

        // Three clicks on -#4 from the default of 4 end at 2, not 1, and 39 clicks on +#4 from 2
        // end at 40, not 41, so the delay is expected to be held at 2 and at 40.
        Play.click("-#4", 3);
        assertTrue(PrinterSettings.placeDelayTicks() == 2 && Ghost.shows("\"2t ("), Ghost.screen()::toString);
        Play.click("+#4", 39);
        assertTrue(PrinterSettings.placeDelayTicks() == 40 && Ghost.shows("\"40t "));

        // From all layers, + shows layer 0, and ALL goes back to showing every layer.
        Play.lines("click +#5");
        assertTrue(Ghost.shows("StringWidget \"Layer 0\""));
        Play.lines("click ALL");
        assertTrue(Ghost.shows("StringWidget \"ALL\""));

        // Move Here anchors at the player's block x and z, 9 and 2, with y -60 even though the
        // player is at -45, and fills the X and Y boxes to match.
        Play.lines("tp 9.5 -45 2.5", "click Move Here");
        assertEquals(new BlockPos(9, -60, 2), SchematicPlacement.anchor());
        assertTrue(Ghost.shows("EditBox 1 \"X\" value \"9\"") && Ghost.shows("EditBox 2 \"Y\" value \"-60\""));
    }

    @Test
    void keysMoveTheGhostStepItsLayersToggleThePrinterAndOpenTheScreens() throws Exception {
        Ghost.writeFolder();
        Ghost.load("house.schem");
        // The key gives the same anchor as the button: 7.5 and 8.5 floor to 7 and 8.
        Play.lines("esc", "tp 7.5 -60 8.5", "key key.archetect.move_here");
        assertEquals(new BlockPos(7, -60, 8), SchematicPlacement.anchor());

        // From all layers, the first layer_up shows layer 0 and the second shows layer 1; the
        // third stays at 1, the top of the 2-high house.
        Play.lines("key key.archetect.layer_up", "key key.archetect.layer_up", "key key.archetect.layer_up");
        assertEquals(1, SchematicPlacement.currentLayer());
        // One step down gives layer 0; toggle_layer_mode then switches to all layers and, pressed
        // again, back to layer 0.
        Play.lines("key key.archetect.layer_down", "key key.archetect.toggle_layer_mode");
        assertEquals(SchematicPlacement.ALL_LAYERS, SchematicPlacement.currentLayer());
        Play.lines("key key.archetect.toggle_layer_mode");
        assertEquals(0, SchematicPlacement.currentLayer());

        // By key, enabling also opens a confirmation; disabling opens nothing, so no screen is
        // left.
        Play.lines("key key.archetect.toggle_printer");
        assertInstanceOf(ConfirmScreen.class, mc.gui.screen());
        Play.lines("click Confirm");
        assertTrue(PrinterSettings.enabled());
        Play.lines("key key.archetect.toggle_printer");
        assertTrue(!PrinterSettings.enabled() && mc.gui.screen() == null);

        Play.lines("key key.archetect.open_controls");
        assertInstanceOf(SchematicControlScreen.class, mc.gui.screen());
        Play.lines("esc", "key key.archetect.open_load");
        assertInstanceOf(LoadSchematicScreen.class, mc.gui.screen());
        Play.lines("esc", "key key.archetect.open_save");
        assertInstanceOf(SaveSchematicScreen.class, mc.gui.screen());
        Play.lines("esc", "key key.archetect.open_settings");
        assertInstanceOf(SettingsScreen.class, mc.gui.screen());
    }

    @Test
    void renderSubmitsTheUnplacedCellsOfTheShownLayersInRangeAtTheOpacity() throws Exception {
        Ghost.writeFolder();
        Ghost.load("Stand.archetect");
        Play.lines("esc", "setblock 1 -60 1 minecraft:stone");
        // Layer 0's 12 cells, less the stairs at 0 0 0 and the cell at 1 -60 1 that is already
        // stone in the world, leave these 10 stone cells; the ghost's origin is at 0 -60 0.
        List<String> stone = List.of("1 -60 0", "2 -60 0", "0 -60 1", "2 -60 1", "0 -60 2", "1 -60 2", "2 -60 2",
                "0 -60 3", "1 -60 3", "2 -60 3");
        // Lines come layer by layer and then the entities: 1 stair and 10 stone for layer 0, then
        // the log, the torch and the armor stand, 14 lines in all. The cave air and the
        // unspecified gap draw nothing. Alpha 128 is 50% of 255, rounded up from 127.5.
        List<String> frame = mc.renderFrame();
        assertEquals("block 0 -60 0 minecraft:oak_stairs[facing=north,half=bottom,shape=straight,waterlogged=false] alpha 128",
                frame.get(0));
        assertEquals(stone.stream().map(c -> "block " + c + " minecraft:stone alpha 128").toList(), frame.subList(1, 11));
        assertEquals(List.of("block 1 -59 0 minecraft:oak_log[axis=x] alpha 128",
                "block 2 -59 3 minecraft:wall_torch[facing=east] alpha 128",
                "entity minecraft:armor_stand 2.50 -59.00 1.50 yaw 30.0 alpha 128"), frame.subList(11, frame.size()));

        // The first layer_up limits drawing to layer 0's 11 lines; the second limits it to layer
        // 1, where the log, the torch and the stand at y 1 are drawn.
        Play.lines("key key.archetect.layer_up");
        assertEquals(frame.subList(0, 11), mc.renderFrame());
        Play.lines("key key.archetect.layer_up");
        assertEquals(frame.subList(11, 14), mc.renderFrame());

        SchematicPlacement.showAllLayers();
        ArchetectSettings.setHighlightAir(true);
        // Dirt is set in the cave-air cell 0 -59 1 and in the unspecified gap 1 -59 1, and only
        // the cave-air cell gets a highlight cuboid.
        Play.lines("setblock 0 -59 1 minecraft:dirt", "setblock 1 -59 1 minecraft:dirt");
        assertEquals(List.of("gizmo cuboid AABB[0.0, -59.0, 1.0] -> [1.0, -58.0, 2.0] stroke FFFF4040 width 2.0 fill 30FF4040"),
                mc.renderFrame().stream().filter(l -> l.startsWith("gizmo")).toList());

        ArchetectSettings.setHighlightAir(false);
        ArchetectSettings.setGhostOpacityPercent(30);
        // After one tick, the 30% opacity shows as alpha 77, rounded up from 76.5, on all 14
        // lines.
        Play.lines("tick");
        frame = mc.renderFrame();
        assertTrue(frame.size() == 14 && frame.stream().allMatch(l -> l.endsWith(" alpha 77")), frame::toString);
        ArchetectSettings.setRenderDistanceChunks(1);
        // With a render distance of 1 chunk and the player at x -13.5, the six lines at x 2 drop
        // out (four stone, the torch, and the stand at 2.50), leaving 14 - 6 = 8.
        Play.lines("tp -13.5 -60 0.5");
        frame = mc.renderFrame();
        assertEquals(8, frame.size(), frame::toString);
        assertTrue(frame.stream().noneMatch(l -> l.startsWith("block 2 ") || l.startsWith("entity")), frame::toString);

        // Once the ghost is hidden, nothing is drawn at all.
        Play.lines("key key.archetect.open_controls", "click Hide");
        assertEquals(List.of(), mc.renderFrame());
    }

    @Test
    void unloadLeavesNothingToRenderPrintOrList() throws Exception {
        Ghost.writeFolder();
        Ghost.load("Stand.archetect");
        // Unload clears the schematic and its resolved entities, and Materials becomes inactive
        // again.
        Play.lines("click Done", "click Unload");
        assertNull(SchematicGhostRenderer.loadedSchematic());
        assertTrue(SchematicGhostRenderer.resolvedGhostEntities().isEmpty());
        assertTrue(Ghost.shows("Button \"Materials\" inactive"));
        assertEquals(List.of(), mc.renderFrame());

        // With the printer confirmed on, stone in hand and creative on, 40 ticks still place
        // nothing at 1 -60 1, which was a stone cell of the house while it was loaded.
        Play.lines("creative on", "hold minecraft:stone", "click Printer", "click Confirm", "tick 40");
        assertEquals("minecraft:air", mc.level.getBlockState(new BlockPos(1, -60, 1)).toString());
    }
}
