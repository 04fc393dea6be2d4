// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

/** A command's argument: the typed text after the command name, or null when none. */
public final class RequiredArg<T> {
    private final ArgumentType<T> type;

    public RequiredArg(ArgumentType<T> type) { this.type = type; }

    public T get(CommandContext ctx) {
        String text = ctx.getInput();
        return text == null || text.isEmpty() ? null : type.parse(text);
    }
}
