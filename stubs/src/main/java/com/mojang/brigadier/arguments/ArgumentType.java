// Stand-in for Brigadier's ArgumentType (Brigadier is not available here): parses one word.
package com.mojang.brigadier.arguments;

/**
 * Parses one whole word given as a String and refuses it with an IllegalArgumentException, unlike
 * Brigadier, which reads from a StringReader and throws CommandSyntaxException.
 */
public interface ArgumentType<T> {
    /** The value of {@code word}; refuses it with a message. */
    T parse(String word) throws IllegalArgumentException;
}
