// Stand-in for Minecraft's ChatListener (the game is not available here): system messages go to the
// chat, which the console prints.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.client.gui.Gui;
import net.minecraft.network.chat.Component;

public class ChatListener {
    private final Gui gui;

    public ChatListener(Gui gui) {
        this.gui = gui;
    }

    /**
     * Unlike the game, which shows overlay messages above the hotbar, this ignores overlay and
     * always adds to chat.
     */
    public void handleSystemMessage(Component message, boolean overlay) {
        gui.addChat(message);
    }
}
