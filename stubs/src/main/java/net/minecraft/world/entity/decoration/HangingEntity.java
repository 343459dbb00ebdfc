// Stand-in for Minecraft's HangingEntity (the game is not available here): an entity hanging on a
// block face, facing out of it; it sits half a block out from the block it hangs in.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends BlockAttachedEntity {
    private Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Direction getDirection() {
        return direction;
    }

    /** Hangs in {@code pos} on the face of the block behind it, facing {@code direction}. */
    public void hang(BlockPos pos, Direction direction) {
        this.direction = direction;
        setAttachment(pos);
        setPos(pos.getX() + 0.5 - direction.getStepX() * 0.46875, pos.getY() + 0.5 - direction.getStepY() * 0.46875,
            pos.getZ() + 0.5 - direction.getStepZ() * 0.46875);
        setYRot(direction.getAxis() == Direction.Axis.Y ? 0f : direction.toYRot());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("facing", direction.getSerializedName());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        direction = Direction.valueOf(tag.getStringOr("facing", "south").toUpperCase(java.util.Locale.ROOT));
    }
}
