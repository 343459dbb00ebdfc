// Stand-in for Minecraft's Rotation (the game is not available here): quarter turns about the y axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public Rotation getRotated(Rotation other) {
        return values()[(ordinal() + other.ordinal()) % 4];
    }

    /**
     * Minecraft's Rotation returns up and down unturned, but this stub has no such check before
     * the turn calls.
     */
    public Direction rotate(Direction dir) {
        return switch (this) {
            case NONE -> dir;
            case CLOCKWISE_90 -> dir.getClockWise();
            case CLOCKWISE_180 -> dir.getClockWise().getClockWise();
            case COUNTERCLOCKWISE_90 -> dir.getCounterClockWise();
        };
    }
}
