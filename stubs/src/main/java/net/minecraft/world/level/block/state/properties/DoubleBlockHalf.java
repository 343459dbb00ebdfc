// Stand-in for Minecraft's DoubleBlockHalf (the game is not available here): the door and tall-plant half values.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
