// Stand-in for Minecraft's LilyPadBlock (the game is not available here): a lily pad, placed on water.
package net.minecraft.world.level.block;

public class LilyPadBlock extends Block {
    public LilyPadBlock(Properties settings) {
        super(settings);
    }
}
