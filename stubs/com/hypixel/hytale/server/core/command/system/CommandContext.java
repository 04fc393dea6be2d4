// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.io.PrintStream;

/** One run of a command: the text typed after its name, and where its messages go. */
public final class CommandContext {
    private final String input;
    private final PrintStream out;

    public CommandContext(String input, PrintStream out) { this.input = input; this.out = out; }

    public String getInput() { return input; }

    public void sendMessage(Message message) { out.println(message.getText()); }
}
