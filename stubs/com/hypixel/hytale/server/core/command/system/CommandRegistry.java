// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The commands a plug-in registered, by name. */
public final class CommandRegistry {
    private final Map<String, AbstractPlayerCommand> commands = new ConcurrentHashMap<>();

    public void registerCommand(AbstractPlayerCommand command) { commands.put(command.getName(), command); }

    public AbstractPlayerCommand getCommand(String name) { return commands.get(name); }
}
