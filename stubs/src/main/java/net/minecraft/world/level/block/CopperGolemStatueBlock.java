// Stand-in for Minecraft's CopperGolemStatueBlock (the game is not available here): a copper golem statue with its pose.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class CopperGolemStatueBlock extends HorizontalDirectionalBlock {
    public static final Property<Pose> POSE = EnumProperty.create("copper_golem_pose", Pose.class);

    public enum Pose {
        STANDING, SITTING, RUNNING, STAR
    }

    public CopperGolemStatueBlock(Properties settings) {
        super(settings, POSE);
        registerDefaultState(defaultBlockState().setValue(POSE, Pose.STANDING));
    }
}
