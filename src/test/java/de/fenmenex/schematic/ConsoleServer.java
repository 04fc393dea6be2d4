package de.fenmenex.schematic;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/** The console start, as the README's start command runs it, with a fresh plugins/ folder and its output kept. */
final class ConsoleServer {
    static final Path DIR = Paths.get("plugins", "FenmenexSchematic");

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final HytaleServer server;

    ConsoleServer(String... permissions) throws Exception {
        // Deletes the folder deepest paths first, because the walk's reverse order lists children
        // before their parents, so Files.delete never meets a non-empty directory. Each test then
        // starts without the config, imports or logs of an earlier one.
        if (Files.exists(DIR)) try (Stream<Path> s = Files.walk(DIR)) {
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
        server = new HytaleServer(new PrintStream(buf, true, StandardCharsets.UTF_8), permissions);
    }

    static ConsoleServer operator() throws Exception { return new ConsoleServer("*"); }

    private String output() { return buf.toString(StandardCharsets.UTF_8); }

    /** Types the lines at the console; returns what they printed. */
    String run(String... lines) throws InterruptedException {
        // Remembers how much was printed so far, so only what these lines print is returned.
        int from = output().length();
        for (String line : lines) server.run(line);
        return output().substring(from);
    }

    /** Waits, as the console does at the end of its input, for scheduled tasks; returns what they printed. */
    String awaitScheduled() throws InterruptedException {
        int from = output().length();
        server.awaitScheduled();
        return output().substring(from);
    }

    /** Writes a file into plugins/FenmenexSchematic/. */
    void write(String name, String text) throws IOException { Files.writeString(DIR.resolve(name), text); }

    String blockAt(int x, int y, int z) {
        return BlockType.getAssetMap().getAsset(WorldAccess.getBlock(server.world, x, y, z)).getId();
    }

    int rotationAt(int x, int y, int z) { return WorldAccess.getRotationIndex(server.world, x, y, z); }
}
