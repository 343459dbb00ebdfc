// Stand-in for Minecraft's AbstractContainerMenu (the game is not available here): an open menu's id.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }
}
