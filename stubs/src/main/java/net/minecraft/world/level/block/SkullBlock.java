// Stand-in for Minecraft's SkullBlock (the game is not available here): a head on the floor.
package net.minecraft.world.level.block;

public class SkullBlock extends Block {
    /**
     * No rotation property here, unlike Minecraft's SkullBlock.
     */
    public SkullBlock(Properties settings) {
        super(settings);
    }
}
