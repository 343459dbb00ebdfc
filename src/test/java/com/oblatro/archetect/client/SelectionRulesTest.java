/*
 * Tests the selection rules end to end by feeding command lines to a running game through Play.
 * They then check the SchematicSelection corners, saved schematic files, the Save screen's status,
 * coverage text and button, and SchematicCapture output. One game is started for the whole class
 * in a temp game dir, so the selection is shared static state. Each test therefore clears both
 * corners first. Screen state is read back through the SaveSelectionTest helpers gizmos, status,
 * coverage and button.
 */
package com.oblatro.archetect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.oblatro.archetect.ArchetectPaths;
import com.oblatro.archetect.schematic.CapturedEntity;
import com.oblatro.archetect.schematic.SchematicData;
import com.oblatro.archetect.schematic.SchematicFixtures;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the selection jobs rest on: corners, names, the coverage gate's refusals, capture gaps. */
class SelectionRulesTest {
    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void start() {
        // Kept so the capture test can hand mc.level straight to SchematicCapture.
        mc = Play.start(gameDir);
    }

    @BeforeEach
    void clearSelection() {
        // Corners are static state, so without this a corner left by one test would carry into the
        // next.
        SchematicSelection.setPoint1(null);
        SchematicSelection.setPoint2(null);
    }

    @Test
    void cornersGiveMinAndMaxPerAxisOnlyOnceBothAreSet() {
        SchematicSelection.setVisible(true);
        // The attack sets just one corner, so min() and max() must still be null below.
        Play.lines("join sp corners", "setblock 5 -50 -3 minecraft:stone", "hold stick", "attack 5 -50 -3");
        assertNull(SchematicSelection.min());
        assertNull(SchematicSelection.max());
        // With only the first corner, the outline is that one block.
        assertTrue(SaveSelectionTest.gizmos().get(0).startsWith("gizmo cuboid AABB[5.0, -50.0, -3.0] -> [6.0, -49.0, -2.0]"),
            SaveSelectionTest.gizmos()::toString);

        // The second corner gives per-axis extremes: x min(5, -2) = -2, y min(-50, -61) = -61, z
        // min(-3, 4) = -3 for min, and (5, -50, 4) for max.
        Play.lines("use -2 -61 4");
        assertEquals(new BlockPos(-2, -61, -3), SchematicSelection.min());
        assertEquals(new BlockPos(5, -50, 4), SchematicSelection.max());

        // The Save screen counts one corner as no selection and starts both at the player.
        SchematicSelection.setPoint2(null);
        // The player stands at 7.5, -60, 8.5, which floors to block 7, -60, 8 for both corners.
        Play.lines("tp 7.5 -60 8.5", "key key.archetect.open_save");
        assertEquals(new BlockPos(7, -60, 8), SchematicSelection.point1());
        assertEquals(new BlockPos(7, -60, 8), SchematicSelection.point2());
    }

    @Test
    void namesAreMadeSafeAndTheFormatGivesTheExtension() throws Exception {
        // With no corners the Save screen starts both at the player, so every file below holds 1
        // block. Each Format click advances one step: the three saves land on .schem, then
        // .litematic, then .schematic.
        Play.lines("join sp names", "key key.archetect.open_save", "click Format", "click Save");
        Play.settle();
        // Field 7 is the name: " x.y/z" loses its leading space and has the dot and slash replaced
        // by underscores, giving x_y_z.
        Play.lines("click Format", "type 7  x.y/z", "click Save");
        Play.settle();
        // The ö becomes an underscore, while the hyphen, the underscore and the inner space are
        // kept, giving "C_l-1_ 2".
        Play.lines("click Format", "type 7 Cöl-1_ 2", "click Save");
        Play.settle();
        for (String file : List.of("schematic.schem", "x_y_z.litematic", "C_l-1_ 2.schematic")) {
            SchematicData data = SchematicFixtures.load(ArchetectPaths.schematicsDir().resolve(file));
            assertEquals(1, data.getWidth() * data.getHeight() * data.getLength(), file);
        }
        assertEquals("Saved " + ArchetectPaths.schematicsDir().resolve("C_l-1_ 2.schematic"), SaveSelectionTest.status());
    }

    @Test
    void sidesPastShortRangeAreRefusedByTheirFormatOnlyAndLitematicTakesThem() throws Exception {
        // Fields 2 and 5 set the corner heights. Height is 40000 - (-40000) + 1 = 80001, past a
        // short's 32767, so the unclicked .archetect format refuses it.
        Play.lines("join sp tall", "key key.archetect.open_save", "type 2 -40000", "type 5 40000", "type 7 tall", "click Save");
        Play.settle();
        assertEquals("Save failed: Dimensions 1x80001x1 don't fit in the .archetect format's short-typed"
            + " Width/Height/Length tags", SaveSelectionTest.status());
        // Two clicks step from .archetect to .litematic, which does accept the 80001-block height.
        Play.lines("click Format", "click Format", "click Save");
        Play.settle();
        Path file = ArchetectPaths.schematicsDir().resolve("tall.litematic");
        assertEquals("Saved " + file, SaveSelectionTest.status());
        assertEquals(80001, SchematicFixtures.load(file).getHeight());
    }

    @Test
    void gateSaysWhenCachingIsOffAndRefusesUncheckableAreas() {
        // Field 1 moves the first corner's x to -200, widening the area the coverage gate checks.
        Play.lines("join sp gate", "key key.archetect.open_save", "type 1 -200");
        ArchetectSettings.setChunkCachingEnabled(false);
        // The finally restores caching so later tests in this shared game still record chunks.
        try {
            Play.lines("tick 10");
            assertTrue(SaveSelectionTest.coverage().endsWith(" -144,0 Chunk caching is off in Settings - turn it on so"
                + " revisiting these chunks caches them for next time."), SaveSelectionTest.coverage());
        } finally {
            ArchetectSettings.setChunkCachingEnabled(true);
        }

        // Past 50,000 chunks coverage is not checked: Save stays off and the outline is grey.
        Play.lines("type 1 -9999999");
        assertEquals("This selection is too large to check coverage for - narrow it down before saving.",
            SaveSelectionTest.coverage());
        assertFalse(SaveSelectionTest.button("Save").active);
        // The grey stroke FFAAAAAA marks the unchecked area; the box runs to x 1.0 because the
        // outline covers whole blocks.
        assertEquals("gizmo cuboid AABB[-9999999.0, -60.0, 0.0] -> [1.0, -59.0, 1.0] stroke FFAAAAAA width 2.5",
            SaveSelectionTest.gizmos().get(0));
    }

    @Test
    void captureMarksWhatNeitherLoadedChunksNorTheCacheHold() {
        SchematicSelection.setVisible(false);
        // The table makes chunk 0 worth caching. Teleporting to x 400 unloads chunks 0 to 16:
        // chunk 0 goes to the cache, while flat chunks 1 to 16 are never recorded.
        Play.lines("join sp capture", "setblock 1 -60 1 minecraft:crafting_table", "tp 400.5 -60 0.5");
        Play.settle();
        // The armor stand is placed on top of block 402, -61, 1; it is captured with coordinates
        // relative to the min corner.
        Play.lines("setblock 401 -60 1 minecraft:gold_block", "hold armor_stand", "use 402 -61 1");

        // The capture spans x 1..402, y -65..-60 and z 0..1. Data index (400, 5, 1) is therefore
        // world block 401, -60, 1.
        SchematicData data = SchematicCapture.capture(mc.level, new BlockPos(1, -65, 0), new BlockPos(402, -60, 1));
        assertEquals("minecraft:gold_block", data.getBlockState(400, 5, 1));
        // Index x 199 is world x 200, in chunk 12, which is neither loaded nor cached.
        assertEquals(SchematicData.UNSPECIFIED, data.getBlockState(199, 5, 1));
        // Below the world is air, not a gap; chunks 1 to 16 are gaps from y -64 to -60 on both rows.
        assertEquals("minecraft:air", data.getBlockState(199, 0, 1));
        // 16 gap chunks give 256 x columns, times 5 levels (y -64 to -60), times 2 z rows.
        assertEquals(256 * 5 * 2, data.countUnspecified());

        CapturedEntity stand = data.getEntities().get(0);
        assertEquals(1, data.getEntities().size());
        // World 402.5, -60, 1.5 minus the min corner 1, -65, 0 gives 401.5, 5.0, 1.5.
        assertEquals(List.of("minecraft:armor_stand", 401.5, 5.0, 1.5), List.of(stand.id(), stand.x(), stand.y(), stand.z()));

        // 32767 × 32767 × 3 = 3,221,028,867 blocks, beyond the int range.
        IllegalArgumentException tooLarge = assertThrows(IllegalArgumentException.class,
            () -> SchematicCapture.capture(mc.level, BlockPos.ZERO, new BlockPos(32766, 32766, 2)));
        assertEquals("selection of 3221028867 blocks is too large to address", tooLarge.getMessage());
    }
}
