// Stand-in for Minecraft's BaseCoralWallFanBlock (the game is not available here): a coral fan on a wall (also a coral fan).
package net.minecraft.world.level.block;

public class BaseCoralWallFanBlock extends BaseCoralFanBlock {
    public BaseCoralWallFanBlock(Properties settings) {
        super(settings);
    }
}
