// Stand-in for Minecraft's DyeColor (the game is not available here).
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
