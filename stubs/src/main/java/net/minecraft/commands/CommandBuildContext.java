// Stand-in for Minecraft's CommandBuildContext (the game is not available here): a type only.
package net.minecraft.commands;

public interface CommandBuildContext {
}
