// Stand-in for Minecraft's TickRateManager (the game is not available here): the world always runs.
package net.minecraft.world;

public class TickRateManager {
    /**
     * This is always true here; the game's returns false while ticking is frozen.
     */
    public boolean runsNormally() {
        return true;
    }
}
