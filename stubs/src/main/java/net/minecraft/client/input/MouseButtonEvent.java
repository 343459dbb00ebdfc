// Stand-in for Minecraft's MouseButtonEvent (the game is not available here): a mouse button at a
// GUI position (button 0 left, 1 right, 2 middle).
package net.minecraft.client.input;

/**
 * The button is a bare int with no modifier keys, unlike the game's event, which also holds them.
 */
public record MouseButtonEvent(double x, double y, int button) {
}
