// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.util.logging.Logger;

/** A plug-in's main class: set up when loaded, shut down when the server stops. */
public abstract class JavaPlugin {
    private final Logger logger;
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) { this.logger = Logger.getLogger(init.getName()); }

    protected void setup() {}

    protected void shutdown() {}

    /** The server's part: loads and unloads the plug-in. */
    public final void start() { setup(); }

    public final void stop() { shutdown(); }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    public Logger getLogger() { return logger; }
}
