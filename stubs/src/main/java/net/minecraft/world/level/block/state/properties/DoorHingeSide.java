// Stand-in for Minecraft's DoorHingeSide (the game is not available here): the door hinge values.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide {
    LEFT, RIGHT
}
