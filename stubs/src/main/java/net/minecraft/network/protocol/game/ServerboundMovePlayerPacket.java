// Stand-in for Minecraft's ServerboundMovePlayerPacket (the game is not available here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public abstract class ServerboundMovePlayerPacket implements Packet<Object> {
    /** A look change. */
    public static class Rot extends ServerboundMovePlayerPacket {
        public final float yRot;
        public final float xRot;

        /**
         * The onGround and horizontalCollision arguments are dropped here; the game's packet
         * stores both.
         */
        public Rot(float yRot, float xRot, boolean onGround, boolean horizontalCollision) {
            this.yRot = yRot;
            this.xRot = xRot;
        }
    }
}
