// Stand-in for Brigadier's node builder.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        CommandNode<S> node = child.build();
        // A child with an earlier child's name replaces it here, whereas Brigadier merges the two
        // nodes.
        children.put(node.name(), node);
        return getThis();
    }

    public T executes(Command<S> value) {
        command = value;
        return getThis();
    }

    public T requires(Predicate<S> value) {
        requirement = value;
        return getThis();
    }

    public CommandNode<S> build() {
        return new CommandNode<>(name, type, requirement, command, children);
    }
}
