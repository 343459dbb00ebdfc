package com.oblatro.archetect.client;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/**
 * Global client-side placement state for the loaded schematic.
 */
final class SchematicPlacement {
    /** Sentinel for "show every Y layer" (no single-layer isolation). */
    static final int ALL_LAYERS = -1;

    /**
     * Volatile makes each single write visible to other threads. Toggles and layer steps are
     * read-then-write and are not atomic.
     */
    private static volatile BlockPos anchor = new BlockPos(5, -60, 5);
    private static volatile Rotation rotation = Rotation.NONE;
    private static volatile Mirror mirror = Mirror.NONE;
    private static volatile boolean visible = true;
    private static volatile int currentLayer = ALL_LAYERS;
    private static volatile int lastSingleLayer = 0;

    private SchematicPlacement() {}

    static BlockPos anchor() {
        return anchor;
    }

    static void setAnchor(BlockPos pos) {
        anchor = pos;
    }

    /**
     * Returns a position on the ground directly under the player, for
     * "Move Here". Drops straight down from the player's block while the block
     * below is replaceable, bounded by the level's minimum build height.
     */
    static BlockPos groundedAnchor(Player player) {
        Level level = player.level();
        BlockPos.MutableBlockPos pos = player.blockPosition().mutable();
        int minY = level.getMinY();
        // Stops at the first non-replaceable block below or at minY. A player standing on ground
        // at y=64 gets y=64 back.
        while (pos.getY() > minY && level.getBlockState(pos.below()).canBeReplaced()) {
            pos.move(Direction.DOWN);
        }
        return pos.immutable();
    }

    static Rotation rotation() {
        return rotation;
    }

    static void rotateClockwise() {
        // Four calls cycle through all rotations back to NONE.
        rotation = rotation.getRotated(Rotation.CLOCKWISE_90);
    }

    static Mirror mirror() {
        return mirror;
    }

    static void toggleFlip() {
        // Only ever switches between NONE and FRONT_BACK.
        mirror = (mirror == Mirror.NONE) ? Mirror.FRONT_BACK : Mirror.NONE;
    }

    static boolean visible() {
        return visible;
    }

    static void toggleVisible() {
        visible = !visible;
    }

    static int currentLayer() {
        return currentLayer;
    }

    static void showAllLayers() {
        // Remembers the isolated layer so toggleLayerMode can return to it.
        if (currentLayer != ALL_LAYERS) {
            lastSingleLayer = currentLayer;
        }
        currentLayer = ALL_LAYERS;
    }

    static void previousLayer() {
        if (currentLayer > 0) {
            currentLayer--;
        } else if (currentLayer == ALL_LAYERS) {
            // From all layers, stepping either way starts at the bottom layer 0.
            currentLayer = 0;
        }
        // currentLayer == 0: already at the bottom, clamp.
        lastSingleLayer = currentLayer;
    }

    static void nextLayer(int schematicHeight) {
        if (currentLayer == ALL_LAYERS) {
            currentLayer = 0;
        } else if (currentLayer < schematicHeight - 1) {
            currentLayer++;
        }
        // currentLayer == h-1: already at the top, clamp.
        lastSingleLayer = currentLayer;
    }

    static void toggleLayerMode() {
        if (currentLayer == ALL_LAYERS) {
            // Restores the layer last stepped to or last shown before switching to ALL.
            currentLayer = lastSingleLayer;
        } else {
            lastSingleLayer = currentLayer;
            currentLayer = ALL_LAYERS;
        }
    }
}
