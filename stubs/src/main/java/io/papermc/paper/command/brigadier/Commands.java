// A stand-in of the Paper API for running the plugin here.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

/** The registrar handed out by the COMMANDS lifecycle event. */
public interface Commands extends Registrar {

    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    default Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description) {
        return register(node, description, Collections.emptyList());
    }

    /** Registers the tree under its own name; returns the labels registered. */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);
}
