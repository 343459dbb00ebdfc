// Stand-in for Minecraft's FormattedCharSequence (the game is not available here): styled text, passed
// through only.
package net.minecraft.util;

public interface FormattedCharSequence {
}
