// Stand-in for Minecraft's InventoryMenu (the game is not available here): the player's own
// inventory screen; menu slots 9-35 are the main inventory, 36-44 the hotbar.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(0);
    }
}
