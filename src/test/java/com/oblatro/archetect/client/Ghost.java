/*
 * A helper for the ghost tests. It builds a small house schematic by filling a PackedBlockArray by
 * hand, writes it and a few variants into the schematics folder through the mod's own writers, and
 * drives the Load screen through Play commands. reset and resetTurn put the static placement,
 * printer and settings state back to fixed values, because that state lasts from one test to the
 * next in the same client. The Load screen helpers read the text lines from describeScreen and
 * pick out entries by their quotes.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.ArchetectPaths;
import com.oblatro.archetect.schematic.ArchetectFormatWriter;
import com.oblatro.archetect.schematic.CapturedEntity;
import com.oblatro.archetect.schematic.LegacySchematicWriter;
import com.oblatro.archetect.schematic.PackedBlockArray;
import com.oblatro.archetect.schematic.SchemWriter;
import com.oblatro.archetect.schematic.SchematicData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** The schematics the ghost tests load, written by the mod's writers, and the steps of a load. */
final class Ghost {
    private Ghost() {}

    /**
     * 3 wide, 2 high, 4 long. Layer 0: stone, with oak stairs (facing north) at 0 0 0. Layer 1: air,
     * with an oak log (axis x) at 1 1 0, a wall torch (facing east) at 2 1 3, cave air at 0 1 1 and
     * a gap at 1 1 1.
     */
    static SchematicData house() {
        // The palette indices used below are: 0 air, 1 stone, 2 stairs, 3 wall torch, 4 oak log, 5
        // cave air, 6 archetect:unspecified.
        List<String> palette = List.of("minecraft:air", "minecraft:stone",
                "minecraft:oak_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]",
                "minecraft:wall_torch[facing=east]", "minecraft:oak_log[axis=x]", "minecraft:cave_air",
                "archetect:unspecified");
        // There are 24 cells for 3 × 2 × 4; the layer 1 cells not set below are the air the
        // javadoc describes.
        PackedBlockArray blocks = new PackedBlockArray(24, palette.size());
        // The first 12 indices, 3 × 4, are layer 0, all stone until the stairs overwrite index 0.
        for (int i = 0; i < 12; i++) {
            blocks.set(i, 1);
        }
        // A cell's index is y × 12 + z × 3 + x. The log at 1 1 0 is 12 + 1, the torch at 2 1 3 is
        // 12 + 9 + 2 = 23, the cave air at 0 1 1 is 12 + 3, and the gap at 1 1 1 is 16, set to
        // archetect:unspecified.
        blocks.set(0, 2);
        blocks.set(12 + 1, 4);
        blocks.set(12 + 3 * 3 + 2, 3);
        blocks.set(12 + 3, 5);
        blocks.set(12 + 3 + 1, 6);
        SchematicData data = new SchematicData(3, 2, 4, new ArrayList<>(palette), blocks);
        data.setDataVersion(4903);
        return data;
    }

    /**
     * The folder as a player fills it: house.schem; Stand.archetect, the house with an armor stand
     * at 2.5 1 1.5 facing yaw 30; a one-stone tiny.schematic; a corrupt broken.litematic; and a text
     * file and a folder named like a schematic, which the Load screen leaves out.
     */
    static Path writeFolder() throws IOException {
        // schematicsDir() is the folder the Load screen lists; a directory named folder.schem is
        // created there, so the screen has to tell it apart from a file.
        Path folder = ArchetectPaths.schematicsDir();
        Files.createDirectories(folder.resolve("folder.schem"));
        SchemWriter.write(house(), folder.resolve("house.schem"));
        CompoundTag nbt = new CompoundTag();
        nbt.putString("id", "minecraft:armor_stand");
        ListTag pos = new ListTag();
        // The NBT Pos is in world coordinates, while the CapturedEntity below holds the position
        // relative to the schematic; both carry yaw 30 and pitch 0.
        for (double c : new double[] {102.5, 64.0, 201.5}) {
            pos.add(DoubleTag.valueOf(c));
        }
        nbt.put("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(30f));
        rotation.add(FloatTag.valueOf(0f));
        nbt.put("Rotation", rotation);
        SchematicData stand = house();
        stand.setEntities(List.of(new CapturedEntity("minecraft:armor_stand", 2.5, 1.0, 1.5, 30f, 0f, nbt)));
        ArchetectFormatWriter.write(stand, folder.resolve("Stand.archetect"));
        // One cell, a palette of two, set to index 1: a single stone.
        PackedBlockArray one = new PackedBlockArray(1, 2);
        one.set(0, 1);
        LegacySchematicWriter.write(new SchematicData(1, 1, 1, new ArrayList<>(List.of("minecraft:air", "minecraft:stone")), one),
                folder.resolve("tiny.schematic"));
        // These five bytes form no readable schematic, yet GhostFlowTest expects the Load screen
        // to list the file anyway.
        Files.write(folder.resolve("broken.litematic"), new byte[] {1, 2, 3, 4, 5});
        Files.writeString(folder.resolve("notes.txt"), "not a schematic");
        return folder;
    }

    /** A fresh world with the ghost unloaded, no selection outline, and placement, printer and settings at their defaults. */
    static void reset() {
        // Each reset joins a new world, then clears the state the mod holds statically, which
        // outlives a world change: the loaded ghost, the anchor, the turn, visibility, layers, the
        // outline, the printer and the settings.
        Play.lines("join sp w");
        SchematicGhostRenderer.unload();
        SchematicPlacement.setAnchor(new net.minecraft.core.BlockPos(5, -60, 5));
        resetTurn();
        // toggleVisible flips the flag, so it is called only when the ghost is hidden.
        if (!SchematicPlacement.visible()) {
            SchematicPlacement.toggleVisible();
        }
        SchematicPlacement.showAllLayers();
        SchematicSelection.setVisible(false);
        PrinterSettings.setEnabled(false);
        PrinterSettings.setPlaceDelayTicks(4);
        ArchetectSettings.setGhostOpacityPercent(50);
        ArchetectSettings.setRenderDistanceChunks(8);
        ArchetectSettings.setHighlightAir(false);
    }

    /** No rotation and no mirror, as after a fresh start. */
    static void resetTurn() {
        // Each rotateClockwise is one quarter turn; four clicks of Rotate return to NONE in
        // GhostFlowTest, so this loop ends within three calls.
        while (SchematicPlacement.rotation() != Rotation.NONE) {
            SchematicPlacement.rotateClockwise();
        }
        // One toggleFlip takes FRONT_BACK, the mirror that Flip sets in these tests, back to NONE.
        if (SchematicPlacement.mirror() != Mirror.NONE) {
            SchematicPlacement.toggleFlip();
        }
    }

    /** Opens Schematic Controls, loads {@code name} from the Load screen and waits for it; the Load screen stays open. */
    static void load(String name) {
        Play.lines("key key.archetect.open_controls", "click Load Schematic");
        // Rows are 20 apart starting at y 46, so the row at index i is hovered at 46 + 20 × i, and
        // house.schem at index 1 gives 66. A name that isn't listed gives index -1, which is y 26.
        Play.lines("mouse 200 " + (46 + 20 * rows().indexOf(name)), "click Load");
        // settle lets the load finish, so callers can check the ghost straight away.
        Play.settle();
    }

    /** The file names the open Load screen lists. */
    static List<String> rows() {
        // Entry lines begin with four spaces and "entry ", and the file name is the text between
        // the first and the last quote.
        return screen().stream().filter(l -> l.startsWith("    entry "))
                .map(l -> l.substring(l.indexOf('"') + 1, l.lastIndexOf('"'))).toList();
    }

    static List<String> screen() {
        return Minecraft.getInstance().gui.describeScreen();
    }

    static boolean shows(String fragment) {
        return screen().stream().anyMatch(l -> l.contains(fragment));
    }
}
