// Stand-in for Minecraft's Model (the game is not available here): a model drawn from a render state
// of type S; it has no parts, since nothing is drawn.
package net.minecraft.client.model;

public class Model<S> {
}
