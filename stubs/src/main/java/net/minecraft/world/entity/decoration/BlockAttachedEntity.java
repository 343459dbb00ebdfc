// Stand-in for Minecraft's BlockAttachedEntity (the game is not available here): an entity fixed to a
// block position.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class BlockAttachedEntity extends Entity {
    private BlockPos pos = BlockPos.ZERO;

    protected BlockAttachedEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public BlockPos getPos() {
        return pos;
    }

    public void setAttachment(BlockPos pos) {
        this.pos = pos;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putIntArray("block_pos", new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        tag.getIntArray("block_pos").filter(p -> p.length == 3).ifPresent(p -> pos = new BlockPos(p[0], p[1], p[2]));
    }
}
