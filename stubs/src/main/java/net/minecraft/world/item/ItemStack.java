// Stand-in for Minecraft's ItemStack (the game is not available here): an item, a count and its
// components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? Items.AIR : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public Component getHoverName() {
        // The id path title-cased here; the game shows a custom name or the item's translated
        // name.
        return Component.literal(Block.titleCase(getItem().getId()));
    }

    public ItemUseAnimation getInteractAnimation() {
        // Always NONE here; the game asks the item, so food gives eating and a bow gives drawing.
        return ItemUseAnimation.NONE;
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.getCount() == b.getCount() && Objects.equals(a.components, b.components);
    }

    /** Same item and components, whatever the count. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && Objects.equals(a.components, b.components);
    }

    /** The saved form: id, count and the painting variant, the one component a stand-in item keeps. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", getItem().getId().toString());
        tag.putInt("count", getCount());
        Holder<PaintingVariant> variant = get(DataComponents.PAINTING_VARIANT);
        if (variant != null) {
            tag.putString("painting_variant", variant.getRegisteredName());
        }
        return tag;
    }

    /** Reads what {@link #save} wrote; empty for a missing or unknown item. */
    public static ItemStack parse(CompoundTag tag) {
        Item item = tag.getString("id").map(id -> BuiltInRegistries.ITEM.getValue(Identifier.parse(id))).orElse(null);
        if (item == null) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(item, tag.getIntOr("count", 1));
        tag.getString("painting_variant").ifPresent(variant -> stack.set(DataComponents.PAINTING_VARIANT, PaintingVariant.byName(variant)));
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
