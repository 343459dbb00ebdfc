// Stand-in for Minecraft's ChestType (the game is not available here): the chest type values.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT
}
