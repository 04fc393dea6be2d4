// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core;

/** A chat message of plain text. */
public final class Message {
    private final String text;

    private Message(String text) { this.text = text; }

    public static Message raw(String text) { return new Message(text); }

    public String getText() { return text; }
}
