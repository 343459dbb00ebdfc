// Stand-in for Minecraft's BaseCoralFanBlock (the game is not available here): a coral fan on the floor.
package net.minecraft.world.level.block;

public class BaseCoralFanBlock extends Block {
    public BaseCoralFanBlock(Properties settings) {
        super(settings);
    }
}
