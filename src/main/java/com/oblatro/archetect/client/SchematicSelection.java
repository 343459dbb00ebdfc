/*
 * Holds the selection as two static, volatile corners plus a visibility flag. Each setter replaces
 * a single value, and nothing checks the corners against each other. min and max read both corners
 * into locals once, so every component of a result comes from the same pair, and the two always
 * bound the same inclusive box whatever order the corners were set in.
 */
package com.oblatro.archetect.client;

import net.minecraft.core.BlockPos;

/**
 * Global client-side state of the two-corner selection that the stick tool and the Save screen
 * edit. Both corners are inclusive; either may be the larger on any axis.
 */
final class SchematicSelection {
    /**
     * Hidden until the Save screen opens, so the stick behaves normally the rest of the time.
     */
    private static volatile boolean visible = false;
    private static volatile BlockPos point1;
    private static volatile BlockPos point2;

    private SchematicSelection() {}

    static boolean visible() {
        return visible;
    }

    static void setVisible(boolean value) {
        visible = value;
    }

    static void toggleVisible() {
        visible = !visible;
    }

    /** Null until set. */
    static BlockPos point1() {
        return point1;
    }

    static BlockPos point2() {
        return point2;
    }

    static void setPoint1(BlockPos pos) {
        point1 = pos;
    }

    static void setPoint2(BlockPos pos) {
        point2 = pos;
    }

    /** True only when both corners are set. */
    static boolean hasSelection() {
        return point1 != null && point2 != null;
    }

    /** The component-wise minimum of the two corners, or null unless both are set. */
    static BlockPos min() {
        // Example: corners (5, 70, -3) and (2, 64, 8) give min (2, 64, -3) and max (5, 70, 8).
        BlockPos a = point1, b = point2;
        if (a == null || b == null) return null;
        return new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
    }

    /** The component-wise maximum of the two corners, or null unless both are set. */
    static BlockPos max() {
        BlockPos a = point1, b = point2;
        if (a == null || b == null) return null;
        return new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }
}
