// Stand-in for Minecraft's Screen (the game is not available here). Placeholder: the GUI stand-ins
// replace it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;

public abstract class Screen {
    protected Minecraft minecraft;
    public int width;
    public int height;

    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
