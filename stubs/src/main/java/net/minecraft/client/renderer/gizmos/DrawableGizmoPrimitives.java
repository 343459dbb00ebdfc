// Stand-in for Minecraft's DrawableGizmoPrimitives (the game is not available here): only its group
// type, passed through.
package net.minecraft.client.renderer.gizmos;

public class DrawableGizmoPrimitives {
    public static class Group {
    }
}
