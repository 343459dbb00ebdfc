// Stand-in for Blaze3D's QuadInstance (not available here): the colour, light and overlay one baked
// quad is drawn with.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    /** White and opaque, so a quad's own colours pass through unchanged. */
    private int color = -1;
    private int lightCoords;
    private int overlayCoords;

    public int getColor() {
        return color;
    }

    public void setColor(int argb) {
        this.color = argb;
    }

    public int getLightCoords() {
        return lightCoords;
    }

    public void setLightCoords(int lightCoords) {
        this.lightCoords = lightCoords;
    }

    public int getOverlayCoords() {
        return overlayCoords;
    }

    public void setOverlayCoords(int overlayCoords) {
        this.overlayCoords = overlayCoords;
    }
}
