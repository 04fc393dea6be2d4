// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.plugin;

/** What the server hands a plug-in it loads: the name from its manifest. */
public final class JavaPluginInit {
    private final String name;

    public JavaPluginInit(String name) { this.name = name; }

    public String getName() { return name; }
}
