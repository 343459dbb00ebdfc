// Stand-in for Brigadier's CommandSyntaxException (Brigadier is not available here): a refused
// command line, with where the refusal happened.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    /**
     * Takes the message as a plain string, where Brigadier's constructors take an exception type
     * and a Message.
     */
    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage;
        this.input = input;
        this.cursor = cursor;
    }

    /** "message at position N: ...input<--[HERE]", as Brigadier words it. */
    @Override
    public String getMessage() {
        if (input == null) {
            return rawMessage;
        }
        int start = Math.max(0, cursor - 10);
        return rawMessage + " at position " + cursor + ": " + (start > 0 ? "..." : "") + input.substring(start, cursor) + "<--[HERE]";
    }
}
