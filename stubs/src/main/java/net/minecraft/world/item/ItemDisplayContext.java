// Stand-in for Minecraft's ItemDisplayContext (the game is not available here).
package net.minecraft.world.item;

public enum ItemDisplayContext {
    /**
     * The game also has hand and head contexts, which are absent here.
     */
    NONE, GUI, FIXED, GROUND
}
