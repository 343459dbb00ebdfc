// Stand-in for Minecraft's GlowItemFrame (the game is not available here).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GlowItemFrame extends ItemFrame {
    public GlowItemFrame(EntityType<GlowItemFrame> type, Level level) {
        super(type, level);
    }
}
