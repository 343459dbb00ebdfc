// Stand-in for Blaze3D's NativeImage (not available here): an image's size and ARGB pixels in memory.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;

    /** {@code useCalloc} picks the native allocator in the game; memory here is always zeroed. */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /**
     * Unchecked here, so an x past the width reads into the next row, whereas the game's
     * NativeImage throws IllegalArgumentException for any pixel outside the image.
     */
    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside of " + width + "x" + height);
        }
        pixels[y * width + x] = argb;
    }
}
