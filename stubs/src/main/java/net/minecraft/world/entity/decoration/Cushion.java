// Stand-in for Minecraft's Cushion (the game is not available here): a coloured cushion entity resting
// in the block it is attached to.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Cushion extends BlockAttachedEntity {
    private DyeColor color = DyeColor.WHITE;

    public Cushion(EntityType<Cushion> type, Level level) {
        super(type, level);
    }

    public DyeColor getColor() {
        return color;
    }

    public void setColor(DyeColor color) {
        this.color = color;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("color", color.getSerializedName());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        color = DyeColor.valueOf(tag.getStringOr("color", "white").toUpperCase(java.util.Locale.ROOT));
    }
}
