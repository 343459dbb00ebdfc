// Stand-in for Minecraft's WallSkullBlock (the game is not available here): a head on a wall.
package net.minecraft.world.level.block;

public class WallSkullBlock extends Block {
    /**
     * No facing property here, unlike Minecraft's WallSkullBlock.
     */
    public WallSkullBlock(Properties settings) {
        super(settings);
    }
}
