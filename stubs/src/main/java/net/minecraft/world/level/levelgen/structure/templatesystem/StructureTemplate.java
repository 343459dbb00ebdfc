// Stand-in for Minecraft's StructureTemplate (the game is not available here): only the position
// transforms, mirror first, then rotation about the pivot.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public final class StructureTemplate {
    private StructureTemplate() {}

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        Vec3 v = transform(new Vec3(pos.getX(), pos.getY(), pos.getZ()), mirror, rotation, pivot);
        return new BlockPos((int) v.x, (int) v.y, (int) v.z);
    }

    public static Vec3 transform(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = mirror == Mirror.FRONT_BACK ? -pos.x : pos.x;
        double z = mirror == Mirror.LEFT_RIGHT ? -pos.z : pos.z;
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, pos.y, px + pz - x);
            case CLOCKWISE_90 -> new Vec3(px + pz - z, pos.y, pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px - x, pos.y, pz + pz - z);
            case NONE -> new Vec3(x, pos.y, z);
        };
    }
}
