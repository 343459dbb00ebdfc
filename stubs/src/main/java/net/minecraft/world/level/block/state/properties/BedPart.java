// Stand-in for Minecraft's BedPart (the game is not available here): the bed part values.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT
}
