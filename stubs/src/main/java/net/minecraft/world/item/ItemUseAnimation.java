// Stand-in for Minecraft's item animation type (the game is not available here).
package net.minecraft.world.item;

public enum ItemUseAnimation {
    /**
     * The game also has eating, drinking, blocking, bow and other animations.
     */
    NONE
}
