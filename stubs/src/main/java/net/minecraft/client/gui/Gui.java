// Stand-in for Minecraft's Gui (the game is not available here): the open screen and the chat. Chat
// lines are printed on the console as they arrive.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.network.chat.Component;

public class Gui {
    /** The GUI size screens are laid out for. */
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private final Minecraft minecraft;
    private final ChatListener chatListener = new ChatListener(this);
    private final List<String> chat = new ArrayList<>();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen (null opens none) and lays the new one out. */
    public void setScreen(Screen next) {
        Screen previous = screen;
        screen = next;
        if (previous != null && previous != next) {
            previous.removed();
        }
        if (next != null) {
            next.init(minecraft, WIDTH, HEIGHT);
        }
    }

    public ChatListener chatListener() {
        return chatListener;
    }

    public void addChat(Component message) {
        chat.add(message.getString());
        System.out.println("[chat] " + message.getString());
    }

    public List<String> chatLines() {
        return chat;
    }
}
