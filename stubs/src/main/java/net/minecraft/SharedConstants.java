// Stand-in for Minecraft's SharedConstants (the game is not available here): the data version the
// stand-in game writes.
package net.minecraft;

public final class SharedConstants {
    public static final int WORLD_VERSION = 4786;

    private SharedConstants() {}
}
