// Stand-in for Minecraft's Options (the game is not available here): the render distance, 8 chunks.
package net.minecraft.client;

public class Options {
    /**
     * Always 8 here; the game loads the player's saved setting.
     */
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(8);

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }
}
