// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (host stand-in: brigadier-style messages).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** A parse error at a cursor position of the input; getMessage adds "at position N: ...<--[HERE]". */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int c = Math.min(input.length(), cursor);
        return rawMessage + " at position " + cursor + ": " + (c > CONTEXT_AMOUNT ? "..." : "")
                + input.substring(Math.max(0, c - CONTEXT_AMOUNT), c) + "<--[HERE]";
    }
}
