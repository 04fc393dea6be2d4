// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.command.system.arguments.types;

/** Turns the typed text of an argument into its value. */
public interface ArgumentType<T> {
    T parse(String text);
}
