// Stand-in for Minecraft's RotationSegment (the game is not available here): 16 yaw segments.
package net.minecraft.world.level.block.state.properties;

public final class RotationSegment {
    private RotationSegment() {}

    public static int getMaxSegmentIndex() {
        return 15;
    }

    public static float convertToDegrees(int segment) {
        return segment * 22.5f;
    }
}
