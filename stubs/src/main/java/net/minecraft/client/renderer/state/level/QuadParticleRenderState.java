// Stand-in for Minecraft's QuadParticleRenderState (the game is not available here): a group of
// particles; passed through only.
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
