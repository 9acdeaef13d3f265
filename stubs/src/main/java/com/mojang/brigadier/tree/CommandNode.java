/* Stand-in for Brigadier: only what Village Railways calls. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /** Reads this node's part of the input at the reader's cursor; an argument puts its value by name. */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return Collections.unmodifiableCollection(children.values()); }

    /** Adds a child; one of the same name is merged (the new command wins, grandchildren are added). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> child = children.get(node.getName());
        if (child == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) {
            child.command = node.getCommand();
        }
        for (CommandNode<S> grandchild : node.getChildren()) {
            child.addChild(grandchild);
        }
    }

    /** The children that may read the input at the cursor: the literal named by the next word, else the arguments. */
    public List<CommandNode<S>> getRelevantNodes(StringReader input) {
        int cursor = input.getCursor();
        String word = input.readUnquotedString();
        input.setCursor(cursor);
        CommandNode<S> literal = children.get(word);
        if (literal instanceof LiteralCommandNode) {
            return List.of(literal);
        }
        return children.values().stream().filter(c -> c instanceof ArgumentCommandNode).toList();
    }
}
