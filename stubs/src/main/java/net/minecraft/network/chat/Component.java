// Stand-in for Minecraft's chat Component (the game is not available here): plain text.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    String getString();
}
