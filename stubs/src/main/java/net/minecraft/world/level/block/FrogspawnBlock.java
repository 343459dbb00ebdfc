// Stand-in for Minecraft's FrogspawnBlock (the game is not available here): frogspawn, placed on water.
package net.minecraft.world.level.block;

public class FrogspawnBlock extends Block {
    public FrogspawnBlock(Properties settings) {
        super(settings);
    }
}
