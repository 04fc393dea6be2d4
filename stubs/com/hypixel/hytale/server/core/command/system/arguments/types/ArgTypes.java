// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    private ArgTypes() {}

    /** All the rest of the typed text. */
    public static final ArgumentType<String> GREEDY_STRING = text -> text;
}
