// Stand-in for Minecraft's BigDripleafStemBlock (the game is not available here): a big dripleaf stem.
package net.minecraft.world.level.block;

public class BigDripleafStemBlock extends Block {
    public BigDripleafStemBlock(Properties settings) {
        super(settings);
    }
}
