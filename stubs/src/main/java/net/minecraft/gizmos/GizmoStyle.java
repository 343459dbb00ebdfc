// Stand-in for Minecraft's GizmoStyle (the game is not available here): stroke and fill colours.
package net.minecraft.gizmos;

public record GizmoStyle(int strokeArgb, float strokeWidth, int fillArgb) {
    public static GizmoStyle stroke(int argb) {
        return new GizmoStyle(argb, 2.5f, 0);
    }

    public static GizmoStyle stroke(int argb, float width) {
        return new GizmoStyle(argb, width, 0);
    }

    public static GizmoStyle strokeAndFill(int strokeArgb, float width, int fillArgb) {
        return new GizmoStyle(strokeArgb, width, fillArgb);
    }

    @Override
    public String toString() {
        return String.format("stroke %08X width %.1f", strokeArgb, strokeWidth) + (fillArgb != 0 ? String.format(" fill %08X", fillArgb) : "");
    }
}
