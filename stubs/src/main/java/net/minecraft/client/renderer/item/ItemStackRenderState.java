// Stand-in for Minecraft's ItemStackRenderState (the game is not available here): only its foil type,
// passed through.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    public enum FoilType {
        NONE, STANDARD, SPECIAL
    }
}
