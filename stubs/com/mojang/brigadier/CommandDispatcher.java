// Stand-in for Brigadier's dispatcher: walks a command line word by word through the tree,
// skipping nodes whose requirement the sender fails.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final CommandNode<S> root = CommandNode.root();

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.children().put(node.name(), node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String line, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : line.trim().split(" +")) {
            CommandNode<S> next = null;
            // The first child in insertion order that passes its requirement and accepts the word
            // wins; Brigadier instead prefers a literal that matches the word exactly over any
            // argument.
            for (CommandNode<S> child : node.children().values()) {
                if (!child.requirement().test(source) || (child.type() == null && !child.name().equals(word))) continue;
                if (child.type() != null) arguments.put(child.name(), child.type().parse(word));
                next = child;
                break;
            }
            if (next == null) throw unknown(line);
            node = next;
        }
        if (node.command() == null) throw unknown(line);
        return node.command().run(new CommandContext<>(source, arguments));
    }

    private static CommandSyntaxException unknown(String line) {
        return new CommandSyntaxException("Unknown or incomplete command, see below for error\n" + line.trim() + "<--[HERE]");
    }
}
