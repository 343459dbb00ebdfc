// Stand-in for Minecraft's LivingEntity (the game is not available here): an entity with equipment
// and attributes.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    /**
     * This gives only the attribute's default; the game's value also counts modifiers, such as
     * those from equipment or effects.
     */
    public double getAttributeValue(Holder<Attribute> attribute) {
        return attribute.value().defaultValue();
    }

    /** Armour goes to its slot by name; everything else to the main hand. */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        // The slot is guessed from the id's ending; the game reads the item's equippable data, so
        // there an elytra goes to the chest and a carved pumpkin to the head, while here both land
        // in the main hand.
        String path = stack.getItem().getId().getPath();
        if (path.endsWith("_helmet")) {
            return EquipmentSlot.HEAD;
        }
        if (path.endsWith("_chestplate")) {
            return EquipmentSlot.CHEST;
        }
        if (path.endsWith("_leggings")) {
            return EquipmentSlot.LEGS;
        }
        if (path.endsWith("_boots")) {
            return EquipmentSlot.FEET;
        }
        return path.equals("shield") ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }

    /**
     * The body is empty here: no arm swing is shown or sent.
     */
    public void swing(InteractionHand hand, ItemUseAnimation animation, boolean updateSelf) {
    }
}
