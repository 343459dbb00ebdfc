// Stand-in for Brigadier's CommandNode (Brigadier is not available here): a literal word or a typed
// argument, its command and its children.
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Collection;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    /** A literal when {@code type} is null, else an argument named {@code name}. */
    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String childName) {
        return children.get(childName);
    }

    /** Adds a child, merging it into an existing child of the same name. */
    public void addChild(CommandNode<S> child) {
        CommandNode<S> existing = children.get(child.name);
        if (existing == null) {
            children.put(child.name, child);
        } else {
            // Only the grandchildren are merged and the new child's command is dropped, where
            // Brigadier's merge also takes the new child's command when it has one.
            child.getChildren().forEach(existing::addChild);
        }
    }
}
