package com.oblatro.archetect.schematic;

import net.minecraft.nbt.CompoundTag;

/**
 * One entity kept with a schematic (an item frame, painting, armor stand or cushion).
 *
 * <p>{@code x}/{@code y}/{@code z} are the entity's position relative to the schematic origin (the
 * selection's min corner), while {@code nbt} is the entity's full saved NBT as captured, still
 * holding its original world {@code Pos}; the printer relies on having both.
 *
 * @param id the entity type id, e.g. {@code minecraft:armor_stand}
 */
public record CapturedEntity(String id, double x, double y, double z, float yaw, float pitch, CompoundTag nbt) {
}
