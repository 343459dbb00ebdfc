// Stand-in for Minecraft's VoxelShape (the game is not available here): a type only.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
