/*
 * Runs the block printer through console lines in a single game for the class. Each test joins its
 * own named single-player world, so its blocks don't mix with another test's. A scene is built
 * with PrintPlay, the printer is started with printerOn(), the game is advanced with ticks, and
 * the results are read from block states, inventory slots and the mod's log. Settings a test
 * changes are put back after every test. The session test is ordered last because it stops the
 * client, and the others have no set order among themselves.
 */
package com.oblatro.archetect.client;

import static com.oblatro.archetect.client.Play.block;
import static com.oblatro.archetect.client.PrintPlay.printerOn;
import static com.oblatro.archetect.client.PrintPlay.schematic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The block printer as a player runs it through the console: survival, creative, sessions, rules. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrinterPlayTest {
    @TempDir
    static Path gameDir;
    static Minecraft mc;

    /**
     * '.' is not a key here because schematic() reserves it for air.
     */
    static final Map<Character, String> KEY = Map.of('s', "minecraft:stone", 'p', "minecraft:oak_planks",
        'e', "minecraft:oak_stairs[facing=east]", 'c', "minecraft:chest[facing=south]", 't', "minecraft:torch",
        'f', "minecraft:furnace[facing=west,lit=false]", 'l', "minecraft:oak_log[axis=x]");

    @BeforeAll
    static void start() {
        mc = Play.start(gameDir);
    }

    /** The settings a test changes are the player's, kept across joins. */
    @AfterEach
    void resetSettings() {
        // Puts back the starting values the tests assume: a 4-tick delay, adjacent-only off, all
        // layers shown and no turn. The reach and layer tests change these.
        PrinterSettings.setPlaceDelayTicks(4);
        ArchetectSettings.setPlaceAdjacentOnly(false);
        SchematicPlacement.showAllLayers();
        Ghost.resetTurn();
    }

    static List<String> slots(int from, int to) {
        Inventory inventory = mc.player.getInventory();
        // The range is half-open, and each stack prints as count then item, for example "1
        // bricks".
        return IntStream.range(from, to).mapToObj(i -> inventory.getItem(i).toString()).toList();
    }

    @Test
    void survivalPrintsFromTheMainInventoryLowestLayerFirst() throws Exception {
        Play.lines("join sp survival");
        PrintPlay.load(gameDir, schematic(KEY, "sss/sps/sss", "e.c/.l./t.f"));
        // The dirt disagrees with the stone cell under it and is left in place. The grass is
        // replaced: the check below expects stone there.
        Play.lines("setblock 2 -60 1 minecraft:dirt", "setblock 0 -60 1 minecraft:short_grass");
        // The nine junk items fill hotbar slots 0 to 8, so stone has to be moved in from the main
        // inventory.
        for (String junk : List.of("bricks", "glass", "cobblestone", "sandstone", "gold_block", "iron_block",
                "diamond_block", "emerald_block", "obsidian")) {
            Play.lines("give " + junk);
        }
        Play.lines("give stone 20", "give oak_planks", "give oak_stairs", "give chest", "give torch", "tp 4.5 -60 1.5");
        printerOn();
        // After 28 ticks only the bottom layer is built and every cell above is still air, which
        // shows the lowest layer is done first.
        Play.lines("tick 28");
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                assertEquals(x == 1 && z == 1 ? "minecraft:oak_planks" : x == 2 && z == 1 ? "minecraft:dirt" : "minecraft:stone",
                    block(x, -60, z), x + "," + z);
                assertEquals("minecraft:air", block(x, -59, z));
            }
        }
        // The furnace is given only now, so its cell waits until the item exists and is then
        // placed within 8 ticks.
        Play.lines("tick 60", "give furnace", "tick 8");
        assertEquals("minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]", block(0, -59, 0));
        assertEquals("minecraft:chest[facing=south,type=single,waterlogged=false]", block(2, -59, 0));
        assertEquals("minecraft:torch", block(0, -59, 2));
        assertEquals("minecraft:furnace[facing=west,lit=false]", block(2, -59, 2));
        assertEquals("minecraft:air", block(1, -59, 1), "no solid face gives a log lying along x");
        assertEquals(List.of("1 bricks", "1 glass", "1 cobblestone", "1 sandstone", "1 gold_block"), slots(0, 5));
        // The bottom layer has 8 stone cells, one of them taken by the dirt, so 7 are placed and
        // 20 - 7 = 13 stone are left in a hotbar slot from 5 to 8.
        assertTrue(slots(5, 9).contains("13 stone"), slots(5, 9)::toString);
        assertFalse(String.join(",", slots(9, 36)).contains("stone,"), "taken from the main inventory");
    }

    @Test
    void creativeMaterialisesTheItemAndBreaksAWrongBlockFirst() throws Exception {
        Play.lines("join sp creative");
        PrintPlay.load(gameDir, schematic(KEY, "ss", "e."));
        Play.lines("setblock 0 -60 0 minecraft:dirt", "setblock 0 -59 0 minecraft:oak_stairs[facing=west]",
            "creative on", "tp 3.5 -60 0.5");
        printerOn();
        // In creative the wrong dirt is broken at once when the printer starts, before any tick,
        // and its stone is placed within 4 ticks.
        assertEquals("minecraft:air", block(0, -60, 0), "the dirt is broken");
        assertEquals("minecraft:air", block(1, -60, 0));
        Play.lines("tick 4");
        assertEquals("minecraft:stone", block(0, -60, 0));
        // The stone item is materialised into slot 5.
        assertEquals(List.of("1 stone", "0 air", "0 air", "0 air"), slots(5, 9));
        Play.lines("tick 20");
        // The stairs face west where the schematic wants east, and they stay because the block
        // type matches.
        assertEquals("minecraft:oak_stairs[facing=west,half=bottom,shape=straight,waterlogged=false]", block(0, -59, 0),
            "a block of the target type is never broken");
    }

    static long stones(int from, int to) {
        // Counts stone along z 0 at y -60 for x in the half-open range.
        return IntStream.range(from, to).filter(x -> block(x, -60, 0).equals("minecraft:stone")).count();
    }

    static String lastLog() throws Exception {
        List<String> log = PrintPlay.log(gameDir);
        // Empty text when nothing is logged yet, so the endsWith checks fail instead of throwing.
        return log.isEmpty() ? "" : log.get(log.size() - 1);
    }

    /** Last, since it ends with the console's quit (client stopping). */
    @Test
    @Order(Integer.MAX_VALUE)
    void turningOffLogsTheSessionWhileHidingOrUnloadingOnlyPauses() throws Exception {
        Play.lines("join sp session");
        PrintPlay.load(gameDir, schematic(KEY, "ssssss"));
        Play.lines("give stone 64", "tp 3.5 -60 2.5");
        printerOn();
        // One stone is placed as the printer starts and another after 4 ticks, so the session logs
        // 2 blocks.
        Play.lines("tick 4", "key key.archetect.toggle_printer", "tick");
        assertTrue(lastLog().endsWith(" Printer session ended: 2 block(s) placed over 0s"), lastLog());

        // Started again from the controls screen, the printer places one block before the Printer
        // click turns it off, so 2 + 1 = 3 stones.
        Play.lines("key key.archetect.open_controls", "click Printer", "click Confirm", "esc", "tick 3",
            "key key.archetect.open_controls", "click Printer");
        assertTrue(lastLog().endsWith(" Printer session ended: 1 block(s) placed over 0s"), lastLog());
        assertEquals(3, stones(0, 6));

        // While hidden the printer stays on but places nothing. After Show, 4 ticks add one stone.
        Play.lines("click Hide", "esc");
        printerOn();
        Play.lines("tick 8");
        assertEquals(3, stones(0, 6), "hidden");
        Play.lines("key key.archetect.open_controls", "click Show", "esc", "tick 4");
        assertEquals(4, stones(0, 6));
        Play.lines("key key.archetect.open_controls", "click Unload", "esc");
        long placed = stones(0, 6);
        Play.lines("tick 8");
        assertEquals(placed, stones(0, 6), "unloaded");
        // Hiding and unloading only pause the session, so the last log line is still the earlier
        // 1-block session.
        assertTrue(lastLog().contains(" 1 block(s) "), "no session ended while paused");
        Play.lines("leave");
        // Leaving the world ends the paused session, and it counts only the blocks placed since
        // the third start, that is placed - 3.
        assertTrue(lastLog().endsWith(" Printer session ended: " + (placed - 3) + " block(s) placed over 0s"), lastLog());

        Play.lines("join sp quit");
        PrintPlay.load(gameDir, schematic(KEY, "ssssss"));
        Play.lines("give stone 64", "tp 3.5 -60 2.5");
        printerOn();
        Play.lines("tick 4");
        // Stopping the client ends the running session and logs it.
        mc.stop();
        assertTrue(lastLog().endsWith(" Printer session ended: " + stones(0, 6) + " block(s) placed over 0s"), "quit: " + lastLog());
        assertTrue(stones(0, 6) > 0);
    }

    @Test
    void layerAdjacentOnlyAndSolidNeighboursLimitWhereItBuilds() throws Exception {
        Play.lines("join sp layers");
        PrintPlay.load(gameDir, schematic(KEY, "s.s..", "p.p.p"));
        Play.lines("setblock 2 -60 0 minecraft:dirt", "give stone 9", "give oak_planks 9", "tp 2.5 -60 2.5",
            "key key.archetect.open_settings", "click Off#2", "esc", "key key.archetect.layer_up");
        printerOn();
        Play.lines("tick 12");
        assertEquals(List.of("minecraft:stone", "minecraft:air", "minecraft:air"),
            List.of(block(0, -60, 0), block(0, -59, 0), block(2, -59, 0)), "layer 0 only");
        // On layer 1 the plank over placed stone goes down. The plank over the disagreeing dirt
        // does not, and neither does the one over air.
        Play.lines("key key.archetect.layer_up", "tick 12");
        assertEquals(List.of("minecraft:oak_planks", "minecraft:air", "minecraft:air"),
            List.of(block(0, -59, 0), block(2, -59, 0), block(4, -59, 0)), "not off the dirt that disagrees");
        // After the change clicked at On#1, the plank over the dirt is placed, but the one over
        // air still is not.
        Play.lines("key key.archetect.open_settings", "click On#1", "esc", "tick 12");
        assertEquals(List.of("minecraft:dirt", "minecraft:oak_planks", "minecraft:air"),
            List.of(block(2, -60, 0), block(2, -59, 0), block(4, -59, 0)), "off the dirt, never in the air");
    }

    @Test
    void reachIsMeasuredFromTheEyesAndPlacementsKeepTheDelay() throws Exception {
        Play.lines("join sp reach");
        PrintPlay.load(gameDir, schematic(KEY, "ssssssss"));
        Play.lines("give stone 64", "tp 0.5 -60 2.5");
        printerOn();
        List<Long> counts = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // Counted before each tick: 1 at the start, then one more every 4 ticks (ticks 4 and
            // 8).
            counts.add(stones(0, 8));
            Play.lines("tick");
        }
        assertEquals(List.of(1L, 1L, 1L, 1L, 2L, 2L, 2L, 2L, 3L), counts, "one every 4 ticks");
        Play.lines("tick 40");
        // The player stands at x 0.5, so only x 0 to 3 are within reach.
        assertEquals(List.of(4L, 0L), List.of(stones(0, 4), stones(4, 8)), "x 4 is 4.6 blocks from the eyes");
        // The three lowering clicks leave a delay of 2: after moving, the counts go 1, 2, 2, 3, 3,
        // one placement every second tick.
        Play.lines("key key.archetect.open_controls", "click -#4", "click -#4", "click -#4", "esc", "tp 4.5 -60 2.5");
        counts.clear();
        for (int i = 0; i < 5; i++) {
            Play.lines("tick");
            counts.add(stones(4, 8));
        }
        assertEquals(List.of(1L, 2L, 2L, 3L, 3L), counts, "the delay stops at 2 ticks");
    }

    @Test
    void fetchedItemsGoToTheLeastRecentlyUsedOfSlotsFiveToEight() throws Exception {
        Play.lines("join sp slots");
        PrintPlay.load(gameDir, schematic(Map.of('s', "minecraft:stone", 'p', "minecraft:oak_planks",
            'c', "minecraft:cobblestone", 'b', "minecraft:bricks", 'g', "minecraft:glass", 'o', "minecraft:obsidian"),
            "spcbsgo"));
        for (String item : List.of("dirt", "oak_log", "sandstone", "gold_block", "obsidian", "iron_block",
                "diamond_block", "emerald_block", "end_stone", "stone 3", "oak_planks 2", "cobblestone 2", "bricks 2",
                "glass 2")) {
            Play.lines("give " + item);
        }
        // Hotbar slots 5 to 8 are emptied, while dirt to obsidian stay in slots 0 to 4 and the
        // schematic's items sit in the main inventory.
        for (int slot = 5; slot < 9; slot++) {
            mc.player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        Play.lines("tp 3.5 -60 2.5", "hold sandstone");
        printerOn();
        Play.lines("tick 30");
        assertEquals("minecraft:obsidian", block(6, -60, 0), "taken from hotbar slot 4 where it was");
        // The order of fetches was stone to slot 5, planks to 6, cobblestone to 7 and bricks to 8,
        // then stone again from slot 5. Glass then replaced slot 6, the least recently used.
        // Obsidian came out of slot 4, leaving it empty, and each fetched stack has 1 left.
        assertEquals(List.of("1 dirt", "1 oak_log", "1 sandstone", "1 gold_block", "0 air", "1 stone", "1 glass",
            "1 cobblestone", "1 bricks"), slots(0, 9), "glass took slot 6 of the planks, the least recently used");
        // Slot 2 holds the sandstone chosen by "hold".
        assertEquals(2, mc.player.getInventory().getSelectedSlot(), "the player's own slot is selected again");
    }

    @Test
    void statesMatchForPlacementIgnoresOnlyWhatTheWorldDecides() {
        Function<String, BlockState> state = text -> {
            try {
                return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, text, false).blockState();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        // Waterlogging and the door's hinge and power are ignored. Open, half, facing and the
        // block itself must match.
        assertTrue(PrinterEngine.statesMatchForPlacement(state.apply("oak_stairs[waterlogged=true]"),
            state.apply("oak_stairs[waterlogged=false]")));
        assertTrue(PrinterEngine.statesMatchForPlacement(state.apply("oak_door[hinge=right,powered=true]"),
            state.apply("oak_door[hinge=left]")));
        assertFalse(PrinterEngine.statesMatchForPlacement(state.apply("oak_door[open=true]"), state.apply("oak_door")));
        assertFalse(PrinterEngine.statesMatchForPlacement(state.apply("oak_stairs[half=top]"), state.apply("oak_stairs")));
        assertFalse(PrinterEngine.statesMatchForPlacement(state.apply("furnace[facing=east]"), state.apply("furnace")));
        assertFalse(PrinterEngine.statesMatchForPlacement(state.apply("stone"), state.apply("cobblestone")));
    }

    @Test
    void specialBlocksAreClickedOnTheFaceTheirStateNeeds() throws Exception {
        Play.lines("join sp special");
        // The stone at row 1 under the torch column is the block the north-facing wall torch hangs
        // on. Each door half and bed part has its own cell, and in the world the attached stem
        // becomes a plain stem.
        PrintPlay.load(gameDir, schematic(Map.of('s', "minecraft:stone", 'T', "minecraft:oak_stairs[facing=east,half=top]",
            'w', "minecraft:wall_torch[facing=north]", 'b', "minecraft:red_bed[facing=east]", 'h',
            "minecraft:red_bed[facing=east,part=head]", 'm', "minecraft:attached_melon_stem[facing=east]",
            'd', "minecraft:oak_door[facing=south]", 'u', "minecraft:oak_door[facing=south,half=upper]"),
            "sTwbhm/..s.../...d..", "....../....../...u.."));
        Play.lines("tp 3.5 -60 3.5", "creative on");
        printerOn();
        Play.lines("tick 80");
        assertEquals(List.of("minecraft:stone", "minecraft:oak_stairs[facing=east,half=top,shape=straight,waterlogged=false]",
            "minecraft:wall_torch[facing=north]", "minecraft:red_bed[facing=east,occupied=false,part=foot]",
            "minecraft:red_bed[facing=east,occupied=false,part=head]", "minecraft:melon_stem[age=0]",
            "minecraft:oak_door[facing=south,half=lower,hinge=left,open=false,powered=false]",
            "minecraft:oak_door[facing=south,half=upper,hinge=left,open=false,powered=false]"),
            List.of(block(0, -60, 0), block(1, -60, 0), block(2, -60, 0), block(3, -60, 0), block(4, -60, 0),
                block(5, -60, 0), block(3, -60, 2), block(3, -59, 2)));
    }

    @Test
    void aRotatedGhostIsPrintedTurned() throws Exception {
        Play.lines("join sp rotated");
        PrintPlay.load(gameDir, schematic(KEY, "se"));
        Play.lines("key key.archetect.open_controls", "click Rotate", "esc", "tp 2.5 -60 2.5", "give stone",
            "give oak_stairs");
        printerOn();
        Play.lines("tick 8");
        // One rotate turns the row: the stairs that sat at x 1 facing east are printed at z 1
        // facing south.
        assertEquals(List.of("minecraft:stone", "minecraft:oak_stairs[facing=south,half=bottom,shape=straight,waterlogged=false]"),
            List.of(block(0, -60, 0), block(0, -60, 1)));
    }
}
