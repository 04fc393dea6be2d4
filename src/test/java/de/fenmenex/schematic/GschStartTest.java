/*
 * Checks what starting the server and the basic /gsch commands leave behind: the imports/ and
 * logs/ folders, a default config.json with its four limits, the help text, the operator-only
 * check, and /gsch list. ConsoleServer clears plugins/FenmenexSchematic first, so every file and
 * folder checked here was created by this start.
 */
package de.fenmenex.schematic;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GschStartTest {

    @Test
    void startMakesFoldersWritesDefaultConfigAndRegistersGsch() throws Exception {
        ConsoleServer c = ConsoleServer.operator();
        assertTrue(Files.isDirectory(ConsoleServer.DIR.resolve("imports")));
        assertTrue(Files.isDirectory(ConsoleServer.DIR.resolve("logs")));
        String config = Files.readString(ConsoleServer.DIR.resolve("config.json"));
        assertTrue(config.contains("\"maxBlocks\": 2000000,") && config.contains("\"batchThreshold\": 100000,")
                && config.contains("\"batchSize\": 10000,") && config.contains("\"batchIntervalMs\": 50"), config);
        assertTrue(c.run("/gsch").startsWith("=== FenmenexSchematic ===\n/gsch list"));
    }

    @Test
    void refusesPlayerWithoutOperatorPermission() throws Exception {
        // A ConsoleServer built with no permissions has no operator rights.
        assertEquals("This command is OP-only.\n", new ConsoleServer().run("/gsch list"));
    }

    @Test
    void listShowsSchematicsWithSizeOrSaysNone() throws Exception {
        ConsoleServer c = ConsoleServer.operator();
        assertEquals("No schematics in " + ConsoleServer.DIR.resolve("imports") + "\n", c.run("/gsch list"));
        // 3000 bytes is about 2.9 kB at 1024 bytes a kB, and the listing shows 2.
        Files.write(ConsoleServer.DIR.resolve("imports/house.schem"), new byte[3000]);
        // The .txt file is left out; only the schematic is listed.
        Files.write(ConsoleServer.DIR.resolve("imports/notes.txt"), new byte[10]);
        assertEquals("house.schem  (2 kB)\n", c.run("/gsch list"));
    }
}
