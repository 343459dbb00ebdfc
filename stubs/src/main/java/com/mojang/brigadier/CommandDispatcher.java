// Stand-in for Brigadier's CommandDispatcher (Brigadier is not available here): keeps the registered
// tree, parses a typed line word by word (literals first, then arguments) and runs the command of
// the node the line ends on.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs {@code input} (no leading slash); returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        int cursor = 0;
        while (cursor < input.length()) {
            // Each argument gets exactly one space-separated word, unlike Brigadier, where types
            // such as quoted or greedy strings can read past spaces.
            int end = input.indexOf(' ', cursor);
            end = end < 0 ? input.length() : end;
            String word = input.substring(cursor, end);
            CommandNode<S> next = node.getChild(word);
            CommandSyntaxException refusal = null;
            if (next == null || next.getType() != null) {
                next = null;
                for (CommandNode<S> child : node.getChildren()) {
                    if (child.getType() == null) {
                        continue;
                    }
                    try {
                        arguments.put(child.getName(), child.getType().parse(word));
                        next = child;
                        break;
                    } catch (IllegalArgumentException e) {
                        refusal = new CommandSyntaxException(e.getMessage(), input, cursor);
                    }
                }
            }
            if (next == null) {
                throw refusal != null ? refusal
                    : new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, cursor);
            }
            node = next;
            cursor = end + 1;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, input.length());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
