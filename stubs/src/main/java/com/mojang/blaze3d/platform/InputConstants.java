// Stand-in for Blaze3D's InputConstants (not available here): key codes.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {}

    public enum Type {
        KEYSYM, SCANCODE, KEYBOARD, MOUSE
    }

    /**
     * Holds only the code here, whereas the game's Key also carries its Type and a display name.
     */
    public record Key(int value) {
        public int getValue() {
            return value;
        }
    }
}
