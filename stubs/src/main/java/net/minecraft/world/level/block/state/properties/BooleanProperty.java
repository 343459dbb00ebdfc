// Stand-in for Minecraft's BooleanProperty (the game is not available here).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) {
        super(name);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    /**
     * Minecraft's BooleanProperty lists true first.
     */
    @Override
    public List<Boolean> getPossibleValues() {
        // False first, so a block's default state has its flags off.
        return List.of(false, true);
    }
}
