// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher (host stand-in: register plus the host's execute).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** How far a parse got: the deepest node matched, the cursor after it, its arguments and the errors met there. */
    private record Parse<S>(CommandNode<S> node, int cursor, Map<String, Object> arguments,
                            Map<CommandNode<S>, CommandSyntaxException> errors) {
    }

    /**
     * Parses the input against the tree (honouring requires) and runs the command of the last node.
     * Throws CommandSyntaxException with brigadier's messages when the input does not fit.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>());
        if (parse.cursor() < input.length()) {
            if (parse.errors().size() == 1) throw parse.errors().values().iterator().next();
            if (parse.node() == root) throw new CommandSyntaxException("Unknown command", input, parse.cursor());
            throw new CommandSyntaxException("Incorrect argument for command", input, parse.cursor());
        }
        if (parse.node().getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.cursor());
        }
        // Runs the last matched node's command with a context holding only source and arguments;
        // brigadier also follows redirects and forks, and its context carries the input, nodes and
        // ranges.
        return parse.node().getCommand().run(new CommandContext<>(source, parse.arguments()));
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        Parse<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, args);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            Parse<S> potential = new Parse<>(child, reader.getCursor(), args, Map.of());
            if (reader.canRead(2)) {
                reader.skip();
                Parse<S> deeper = parseNodes(child, reader, source, args);
                potential = deeper.node() == child ? new Parse<>(child, reader.getCursor(), args, deeper.errors()) : deeper;
            }
            if (best == null || better(potential, best, original.getString().length())) best = potential;
        }
        return best != null ? best : new Parse<>(node, original.getCursor(), arguments, errors);
    }

    /** Prefers a parse that used the whole input, then one without errors. */
    private boolean better(Parse<S> a, Parse<S> b, int length) {
        boolean aDone = a.cursor() >= length, bDone = b.cursor() >= length;
        if (aDone != bDone) return aDone;
        return a.errors().isEmpty() && !b.errors().isEmpty();
    }
}
