// Stand-in for Minecraft's Painting (the game is not available here): a hanging painting of a variant.
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.Level;

public class Painting extends HangingEntity {
    private Holder<PaintingVariant> variant = PaintingVariant.KEBAB;

    public Painting(EntityType<Painting> type, Level level) {
        super(type, level);
    }

    public Holder<PaintingVariant> getVariant() {
        return variant;
    }

    public void setVariant(Holder<PaintingVariant> variant) {
        this.variant = variant;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("variant", variant.getRegisteredName());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        variant = PaintingVariant.byName(tag.getStringOr("variant", "minecraft:kebab"));
    }
}
