// A stand-in of the Brigadier API for running the plugin here.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** Parses a typed line through the registered tree and runs the command of the node it ends on. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> last = parseNodes(root, reader, source, arguments);
        if (last.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error",
                    input, reader.getCursor());
        }
        return last.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * Follows the line from {@code node} to the node where it ends. A literal that matches the next
     * word is the only way on; otherwise each usable argument child is tried in turn.
     */
    private CommandNode<S> parseNodes(CommandNode<S> node, StringReader reader, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                        reader.getString(), reader.getCursor());
            }
            reader.skip();
        }
        int start = reader.getCursor();
        List<CommandSyntaxException> errors = new ArrayList<>();
        // The first child whose whole rest of the line parses is taken. Brigadier itself parses
        // every candidate and keeps the best result, so where two argument children both fit, this
        // stub can end on a different node.
        for (CommandNode<S> child : relevant(node, reader, source)) {
            Map<String, Object> tried = new HashMap<>(arguments);
            try {
                child.parse(reader, tried);
                CommandNode<S> last = parseNodes(child, reader, source, tried);
                arguments.putAll(tried);
                return last;
            } catch (CommandSyntaxException ex) {
                errors.add(ex);
                reader.setCursor(start);
            }
        }
        if (errors.size() == 1) {
            throw errors.getFirst();
        }
        throw new CommandSyntaxException(node == root ? "Unknown or incomplete command, see below for error"
                : "Incorrect argument for command", reader.getString(), start);
    }

    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader, S source) {
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.matches(reader)) {
                    return List.of(child);
                }
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }
}
