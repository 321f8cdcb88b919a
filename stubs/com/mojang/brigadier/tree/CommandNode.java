// Stand-in for Brigadier's command tree node: a literal word or an argument, with the sender
// check, the children and the command that runs when a line ends here.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public record CommandNode<S>(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command, Map<String, CommandNode<S>> children) {
    public static <S> CommandNode<S> root() {
        return new CommandNode<>("", null, source -> true, null, new LinkedHashMap<>());
    }
}
