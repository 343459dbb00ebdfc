// Stand-in for Minecraft's SlabType (the game is not available here): the slab type values.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP, BOTTOM, DOUBLE
}
