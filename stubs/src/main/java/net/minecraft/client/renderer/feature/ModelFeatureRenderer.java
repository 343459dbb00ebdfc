// Stand-in for Minecraft's ModelFeatureRenderer (the game is not available here): only its crumbling
// overlay type, passed through.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public static class CrumblingOverlay {
    }
}
