// Stand-in for Minecraft's MapColor (the game is not available here): a block's colour on maps.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor WOOL = new MapColor(0xC7C7C7);
    public static final MapColor METAL = new MapColor(0xA7A7A7);
    public static final MapColor PLANT = new MapColor(0x007C00);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor NETHER = new MapColor(0x700200);
    public static final MapColor GOLD = new MapColor(0xFAEE4D);
    public static final MapColor DIAMOND = new MapColor(0x5CDBD5);
    public static final MapColor EMERALD = new MapColor(0x00D93A);
    public static final MapColor COLOR_BLACK = new MapColor(0x191919);
    public static final MapColor COLOR_ORANGE = new MapColor(0xD87F33);

    private final int rgb;

    private MapColor(int rgb) {
        this.rgb = rgb;
    }

    public enum Brightness {
        /**
         * Only three levels here; Minecraft's Brightness also has LOWEST, with modifier 135.
         */
        LOW(180), NORMAL(220), HIGH(255);

        final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }

    /** Opaque ARGB, each channel scaled by the brightness. */
    public int calculateARGBColor(Brightness brightness) {
        // NONE gives opaque black in this stub, while Minecraft returns 0 for NONE.
        int r = ((rgb >> 16) & 0xFF) * brightness.modifier / 255;
        int g = ((rgb >> 8) & 0xFF) * brightness.modifier / 255;
        int b = (rgb & 0xFF) * brightness.modifier / 255;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
