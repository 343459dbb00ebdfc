// Stand-in for Minecraft's MovingBlockRenderState (the game is not available here): a block pushed by a
// piston; passed through only.
package net.minecraft.client.renderer.block;

public class MovingBlockRenderState {
}
