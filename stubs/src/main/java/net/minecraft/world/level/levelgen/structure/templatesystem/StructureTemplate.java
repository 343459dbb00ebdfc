// Stand-in for Minecraft's StructureTemplate (the game is not available here): only the position
// transforms, mirror first, then rotation about the pivot. Block positions name cells; entity
// positions are continuous, so a cell [x, x+1) maps onto a cell, hence the +1 terms.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public final class StructureTemplate {
    private StructureTemplate() {}

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = mirror == Mirror.FRONT_BACK ? -pos.getX() : pos.getX();
        int z = mirror == Mirror.LEFT_RIGHT ? -pos.getZ() : pos.getZ();
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, pos.getY(), px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, pos.getY(), pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, pos.getY(), pz + pz - z);
            case NONE -> new BlockPos(x, pos.getY(), z);
        };
    }

    public static Vec3 transform(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = mirror == Mirror.FRONT_BACK ? 1 - pos.x : pos.x;
        double z = mirror == Mirror.LEFT_RIGHT ? 1 - pos.z : pos.z;
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, pos.y, px + pz + 1 - x);
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, pos.y, pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, pos.y, pz + pz + 1 - z);
            case NONE -> new Vec3(x, pos.y, z);
        };
    }
}
