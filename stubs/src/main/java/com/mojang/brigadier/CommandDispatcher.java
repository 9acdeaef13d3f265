/* Stand-in for Brigadier: only what Village Railways calls. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A tree of commands; runs a line of space-separated words against it. */
public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    private static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";
    private static final String EXPECTED_SEPARATOR = "Expected whitespace to end one argument, but found trailing data";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** How far a chain of nodes read: up to cursor, ending at last (null: nothing read), and why it stopped there. */
    private record Parse<S>(int cursor, CommandNode<S> last, Map<String, Object> arguments,
            List<CommandSyntaxException> errors) {
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Runs the command the whole input names and returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, input, 0, source, null, Map.of());
        if (parse.cursor() < input.length()) {
            if (parse.errors().size() == 1) {
                throw parse.errors().getFirst();
            }
            throw new CommandSyntaxException(parse.last() == null ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT,
                    input, parse.cursor());
        }
        Command<S> command = parse.last() == null ? null : parse.last().getCommand();
        if (command == null) {
            throw new CommandSyntaxException(UNKNOWN_COMMAND, input, parse.cursor());
        }
        // Unlike Brigadier, this stub handles no redirect, fork or result consumer: the last
        // node's command runs once and its number is returned as is.
        return command.run(new CommandContext<>(source, input, parse.arguments()));
    }

    /** The best chain below node from cursor: one that reads all the input first, then one without errors. */
    private Parse<S> parseNodes(CommandNode<S> node, String input, int cursor, S source,
            CommandNode<S> last, Map<String, Object> arguments) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        List<Parse<S>> potentials = new ArrayList<>();
        StringReader reader = new StringReader(input);
        reader.setCursor(cursor);
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            Map<String, Object> childArguments = new HashMap<>(arguments);
            reader.setCursor(cursor);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException(EXPECTED_SEPARATOR, input, reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            // Brigadier also steps on after a redirecting child with just one character left; this
            // stub has no redirects, so two are always needed.
            potentials.add(reader.canRead(2)
                    ? parseNodes(child, input, reader.getCursor() + 1, source, child, childArguments)
                    : new Parse<>(reader.getCursor(), child, childArguments, List.of()));
        }
        if (potentials.isEmpty()) {
            return new Parse<>(cursor, last, arguments, errors);
        }
        potentials.sort(Comparator.comparing((Parse<S> p) -> p.cursor() < input.length())
                .thenComparing(p -> !p.errors().isEmpty()));
        return potentials.getFirst();
    }
}
