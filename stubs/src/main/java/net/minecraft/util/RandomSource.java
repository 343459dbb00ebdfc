// Stand-in for Minecraft's RandomSource (the game is not available here).
package net.minecraft.util;

/** Nothing here draws from it: the stand-in block models have one variant each. */
public final class RandomSource {
    private RandomSource() {}

    /**
     * The seed is ignored and nothing here can draw numbers, unlike the game's generator.
     */
    public static RandomSource create(long seed) {
        return new RandomSource();
    }
}
