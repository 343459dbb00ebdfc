// Stand-in for Minecraft's ChatFormatting (the game is not available here).
package net.minecraft;

/**
 * Holds only some of the game's formatting values, with no codes or colours attached.
 */
public enum ChatFormatting {
    BLACK, DARK_GRAY, GRAY, WHITE, GOLD, YELLOW, AQUA, GREEN, RED, BOLD, ITALIC, RESET
}
