// Stand-in for Minecraft's ArmorStand (the game is not available here): a stand with a pose, flags
// and equipment.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    /** Head and body angles, equal by value. */
    public record ArmorStandPose(float headX, float bodyX) {
        public static final ArmorStandPose DEFAULT = new ArmorStandPose(0f, 0f);
    }

    private ArmorStandPose pose = ArmorStandPose.DEFAULT;
    private boolean small;
    private boolean marker;
    private boolean showArms;
    private boolean showBasePlate = true;

    public ArmorStand(EntityType<ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStandPose getArmorStandPose() {
        return pose;
    }

    public boolean isSmall() {
        return small;
    }

    public boolean isMarker() {
        return marker;
    }

    public boolean showArms() {
        return showArms;
    }

    public boolean showBasePlate() {
        return showBasePlate;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("Small", small);
        tag.putBoolean("Marker", marker);
        tag.putBoolean("ShowArms", showArms);
        tag.putBoolean("NoBasePlate", !showBasePlate);
        // This saves only the head and body X angles as flat floats; the game saves a Pose
        // compound with three angles for each of six parts.
        tag.putFloat("PoseHead", pose.headX());
        tag.putFloat("PoseBody", pose.bodyX());
        CompoundTag equipment = new CompoundTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!getItemBySlot(slot).isEmpty()) {
                // Slot keys are enum names such as MAINHAND; the game writes lowercase names such
                // as mainhand.
                equipment.put(slot.name(), getItemBySlot(slot).save());
            }
        }
        tag.put("equipment", equipment);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        small = tag.getBooleanOr("Small", false);
        marker = tag.getBooleanOr("Marker", false);
        showArms = tag.getBooleanOr("ShowArms", false);
        showBasePlate = !tag.getBooleanOr("NoBasePlate", false);
        pose = new ArmorStandPose(tag.getFloatOr("PoseHead", 0f), tag.getFloatOr("PoseBody", 0f));
        CompoundTag equipment = tag.getCompoundOrEmpty("equipment");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setItemSlot(slot, ItemStack.parse(equipment.getCompoundOrEmpty(slot.name())));
        }
    }
}
