// Stand-in for Minecraft's Inventory (the game is not available here): hotbar slots 0-8, main
// inventory 9-35, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SIZE = 36;

    private final ItemStack[] items = new ItemStack[SIZE];
    private int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    /** Puts a stack into the first slot holding the same item, else the first empty one. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < SIZE; i++) {
                boolean fits = pass == 0 ? ItemStack.isSameItemSameComponents(items[i], stack) : items[i].isEmpty();
                if (fits) {
                    // Counts merge here with no stack-size cap; the game's add stops at the item's
                    // max stack size and spreads the rest over other slots.
                    items[i] = stack.copyWithCount((pass == 0 ? items[i].getCount() : 0) + stack.getCount());
                    return true;
                }
            }
        }
        return false;
    }
}
