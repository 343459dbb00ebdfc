// Stand-in for Minecraft's chat Style (the game is not available here): the formats a text carries.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.ChatFormatting;

public record Style(List<ChatFormatting> formats) {
    public static final Style EMPTY = new Style(List.of());
}
