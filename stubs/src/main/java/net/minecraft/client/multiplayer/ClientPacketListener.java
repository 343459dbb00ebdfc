// Stand-in for Minecraft's ClientPacketListener (the game is not available here): packets are taken
// and dropped; there is no server to read them.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    public void send(Packet<?> packet) {
    }
}
