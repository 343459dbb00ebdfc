// Stand-in for Minecraft's Half (the game is not available here): the slab, stair and trapdoor half values.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP, BOTTOM
}
