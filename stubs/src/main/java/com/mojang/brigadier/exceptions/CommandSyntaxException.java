/* Stand-in for Brigadier: only what Village Railways calls. */
package com.mojang.brigadier.exceptions;

/** A command that does not parse or cannot run; with its input, the message names where it went wrong. */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? super.getMessage()
                : super.getMessage() + " at position " + cursor + ": " + context;
    }

    /** Up to ten characters before the error, then "<--[HERE]", as the game shows it. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int end = Math.min(input.length(), cursor);
        return (end > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, end - CONTEXT_AMOUNT), end) + "<--[HERE]";
    }
}
