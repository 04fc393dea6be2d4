/*
 * Drives the /gsch import-side commands end to end through a ConsoleServer: info, import, undo,
 * cancel, reload and a console stop. The helpers write schematics into imports/ with Schematics
 * and, for streaming, a config that sends every import and undo through batches. An unturned
 * import lands with its first cell at (0,64,0), so count scans the box x in [0,w), y in [64,64+h),
 * z in [0,l). Streaming work runs as scheduled tasks, so tests that stream join run output with
 * awaitScheduled output before checking it.
 */
package de.fenmenex.schematic;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GschImportTest {
    static final String STAIRS_EAST = "minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]";

    /** 2 wide, 2 high, 1 long: stone and an east stair, above them an x log and an unmapped block. */
    static void house() throws Exception {
        // Cells go in x, then z, then y order, so stone is at x 0 and the stair at x 1 on the
        // lower layer, and the log is at x 0 and the mystery block at x 1 on the upper layer.
        Schematics.spongeV2("house.schem", 2, 2, 1,
                "minecraft:stone", STAIRS_EAST, "minecraft:oak_log[axis=x]", "minecraft:mystery_block");
    }

    /** Streams every import and undo, 100 cells a batch. */
    static ConsoleServer streaming() throws Exception {
        ConsoleServer c = ConsoleServer.operator();
        // A batchThreshold of 0 makes every import stream; 100 cells a batch every 10 ms gives
        // several batches even for small cubes.
        c.write("config.json", "{\"batchThreshold\": 0, \"batchSize\": 100, \"batchIntervalMs\": 10}");
        // The server has already read its config at start, so the new file only takes effect after
        // this reload.
        c.run("/gsch reload");
        return c;
    }

    static void stoneCube(String file, int w, int h, int l) throws Exception {
        String[] cells = new String[w * h * l];
        Arrays.fill(cells, "minecraft:stone");
        Schematics.spongeV2(file, w, h, l, cells);
    }

    static int count(ConsoleServer c, String id, int w, int h, int l) {
        int n = 0;
        // Only y is offset by 64, matching the import origin (0,64,0); x and z start at 0 because
        // no rotation is given.
        for (int x = 0; x < w; x++) for (int y = 64; y < 64 + h; y++) for (int z = 0; z < l; z++)
            if (c.blockAt(x, y, z).equals(id)) n++;
        return n;
    }

    @Test
    void infoReadsEachFormat() throws Exception {
        ConsoleServer c = ConsoleServer.operator();
        // One air cell out of four gives "4 cells, 3 non-air", and stone, air and planks are the 3
        // unique palette entries.
        String[] cells = {"minecraft:stone", "minecraft:air", "minecraft:stone", "minecraft:oak_planks"};
        Schematics.spongeV2("v2.schem", 2, 1, 2, cells);
        Schematics.spongeV3("v3.schem", 2, 1, 2, cells);
        // Palette indexes 0, 1, 2 make the three cells, with air first, so 2 of the 3 are non-air.
        Schematics.litematic("l.litematic", 3, 1, 1,
                new String[]{"minecraft:air", "minecraft:stone", "minecraft:oak_log[axis=x]"}, 0, 1, 2);
        // Two numeric ids, one of which info counts as air, give 2 cells, 1 non-air and 2 palette
        // entries.
        Schematics.legacy("old.schematic", 2, 1, 1, new byte[]{0, 1}, null);
        String size = "  Size: 2 x 1 x 2 (4 cells, 3 non-air)\n  Palette: 3 unique MC blocks\n";
        assertEquals("v2.schem\n" + size, c.run("/gsch info v2.schem"));
        // The name without an extension still finds v3.schem.
        assertEquals("v3.schem\n" + size, c.run("/gsch info v3"));
        assertEquals("l.litematic\n  Size: 3 x 1 x 1 (3 cells, 2 non-air)\n  Palette: 3 unique MC blocks\n",
                c.run("/gsch info l.litematic"));
        assertEquals("old.schematic\n  Size: 2 x 1 x 1 (2 cells, 1 non-air)\n  Palette: 2 unique MC blocks\n",
                c.run("/gsch info old.schematic"));
        assertEquals("File not found: nope.schem\n", c.run("/gsch info nope.schem"));
    }

    @Test
    void importPlacesMappedBlocksWithRotationsAndLogsMissing() throws Exception {
        ConsoleServer c = ConsoleServer.operator();
        house();
        // No cell holds air, so the "1 air" is the unmapped mystery block, which is also the one
        // missing-mapping warning.
        assertEquals("Importing house.schem at (0,64,0) rot=None  size 2x2x1 ...\n"
                + "Placed 3 blocks (1 air, 0 failed, 3 deco-marked, 3 updates applied).\n"
                + "Warning: 1 MC blocks had no Hytale mapping -- placeholder used. See logs/.\n",
                c.run("/gsch import house"));
        assertEquals("Rock_Stone", c.blockAt(0, 64, 0));
        assertEquals("Wood_Hardwood_Stairs", c.blockAt(1, 64, 0));
        assertEquals(3, c.rotationAt(1, 64, 0));          // yaw TwoSeventy
        assertEquals("Wood_Oak_Trunk", c.blockAt(0, 65, 0));
        assertEquals(1 | 1 << 2, c.rotationAt(0, 65, 0)); // yaw Ninety, pitch Ninety
        // The unmapped cell is left Empty.
        assertEquals("Empty", c.blockAt(1, 65, 0));
        // The import writes exactly one missing-blocks log, named from the file name with its dot
        // turned into an underscore.
        try (Stream<Path> logs = Files.list(ConsoleServer.DIR.resolve("logs"))) {
            List<Path> missing = logs.collect(Collectors.toList());
            assertEquals(1, missing.size());
            assertTrue(missing.get(0).getFileName().toString().startsWith("missing_house_schem_"));
            assertEquals("Missing MC blocks for house.schem\nminecraft:mystery_block\n", Files.readString(missing.get(0)));
        }
    }

    @Test
    void importRefusesBadRotationTooLargeAndUnreadableFiles() throws Exception {
        ConsoleServer c = ConsoleServer.operator();
        house();
        // Plain text isn't gzipped NBT, so reading it fails with an exception from java.io.
        Files.writeString(ConsoleServer.DIR.resolve("imports/broken.schem"), "not a schematic");
        // The bad rotation is refused before any file is read.
        assertEquals("Bad rotation 'Q' (use N|E|S|W)\n", c.run("/gsch import house Q"));
        assertEquals("File not found: shed\n", c.run("/gsch import shed"));
        assertTrue(c.run("/gsch import broken").startsWith("Parse failed: java.io."));
        // maxBlocks 3 is below the house's 4 cells, so the size check refuses the import and
        // nothing is placed, as the Empty check below confirms.
        c.write("config.json", "{\"maxBlocks\": 3}");
        c.run("/gsch reload");
        assertEquals("Schematic too large: 4 cells (max 3 -- maxBlocks in plugins/FenmenexSchematic/config.json).\n",
                c.run("/gsch import house"));
        assertEquals("Empty", c.blockAt(0, 64, 0));
    }

    @Test
    void undoPutsBackWhatATurnedImportReplaced() throws Exception {
        ConsoleServer c = ConsoleServer.operator();
        assertEquals("No recent import to undo.\n", c.run("/gsch undo"));
        house();
        // Dirt placed first gives undo something other than Empty to put back.
        WorldAccess.setBlock(c.server.world, 0, 64, 0, "Soil_Dirt");
        c.run("/gsch import house E");
        // E turns the schematic clockwise: x runs to +z, and the east stair faces south (yaw turns by 270).
        assertEquals("Rock_Stone", c.blockAt(0, 64, 0));
        assertEquals("Wood_Hardwood_Stairs", c.blockAt(0, 64, 1));
        // The stair's yaw of 3 plus 3 more quarter turns is 6, which wraps to 2.
        assertEquals(2, c.rotationAt(0, 64, 1));
        // The log had yaw Ninety (1); turned by 3 quarters, 1 + 3 = 4 wraps to yaw 0, while its
        // pitch Ninety (1 << 2) stays.
        assertEquals(1 << 2, c.rotationAt(0, 65, 0));
        // Undo puts back the three cells the import set: dirt at the stone's place, and Empty at
        // the other two.
        assertEquals("Restored 3 blocks.\n", c.run("/gsch undo"));
        assertEquals("Soil_Dirt", c.blockAt(0, 64, 0));
        assertEquals("Empty", c.blockAt(0, 64, 1));
        assertEquals("Empty", c.blockAt(0, 65, 0));
        // Undo is used up after one run.
        assertEquals("No recent import to undo.\n", c.run("/gsch undo"));
        stoneCube("tower.schem", 1, 257, 1); // its top cell is above the world's height
        c.run("/gsch import tower");
        // 257 cells go in, but only 256 are restored, one fewer than the cells written.
        assertEquals("Restored 256 blocks.\n", c.run("/gsch undo"));
    }

    @Test
    void largeImportAndItsUndoStreamInBatches() throws Exception {
        ConsoleServer c = streaming();
        stoneCube("big.schem", 10, 4, 10);
        String out = c.run("/gsch import big") + c.awaitScheduled();
        // Progress lines are checked with contains because the scheduled batches may print in
        // between other lines.
        assertTrue(out.contains("Streaming: 400 cells in batches of 100 every 10ms. /gsch cancel to abort.\n"), out);
        assertTrue(out.contains("Importing big.schem: 25% (200 blocks placed)\n"), out);
        assertTrue(out.contains("Importing big.schem: 75% (400 blocks placed)\n"), out);
        assertTrue(out.endsWith("Importing big.schem: blocks placed, finalizing (physics + updates) ...\n"
                + "Placed 400 blocks (0 air, 0 failed, 400 deco-marked, 400 updates applied).\n"), out);
        assertEquals(400, count(c, "Rock_Stone", 10, 4, 10));
        // The undo streams too, because batchThreshold 0 also applies to it.
        out = c.run("/gsch undo") + c.awaitScheduled();
        assertEquals("Streaming undo: 400 blocks in batches of 100 every 10ms.\nRestored 400 blocks.\n", out);
        assertEquals(400, count(c, "Empty", 10, 4, 10));
    }

    @Test
    void cancelRollsBackAStreamingImportAndStopsAStreamingUndo() throws Exception {
        ConsoleServer c = streaming();
        // Cancel with no import running only reports that.
        assertEquals("No streaming import running.\n", c.run("/gsch cancel"));
        // 20 x 10 x 20 is 4000 cells, or 40 batches of 100, so a cancel typed right after the
        // import still finds it running.
        stoneCube("big.schem", 20, 10, 20);
        c.run("/gsch import big");
        String out = c.run("/gsch cancel") + c.awaitScheduled();
        // Counts are matched with [\d,]+ because they depend on timing and may carry a grouping
        // comma.
        assertTrue(out.matches("Cancel requested -- rolling back \\.\\.\\.\n"
                + "Cancelling import: rolling back [\\d,]+ placed blocks \\.\\.\\.\n"
                + "Cancelled: rolled back [\\d,]+ blocks\\.\n"), out);
        // The rollback leaves every cell of the box Empty again.
        assertEquals(4000, count(c, "Empty", 20, 10, 20));
        // A cancelled import leaves nothing for undo.
        assertEquals("No recent import to undo.\n", c.run("/gsch undo"));

        c.run("/gsch import big");
        c.awaitScheduled();
        c.run("/gsch undo");
        out = c.run("/gsch cancel") + c.awaitScheduled();
        // The total may print with any one grouping character, such as 4,000 or 4.000, so \D?
        // allows it.
        Matcher m = Pattern.compile("Stopping restore \\.\\.\\.\nRestore stopped at (\\S+) of 4\\D?000 blocks\\.\n").matcher(out);
        assertTrue(m.matches(), out);
        // Grouping characters are stripped before parsing, so "1,300" becomes 1300.
        int restored = Integer.parseInt(m.group(1).replaceAll("\\D", ""));
        assertTrue(restored < 4000);
        // Each restored cell went back to Empty, so the stone still standing is 4000 minus the
        // restored count.
        assertEquals(4000 - restored, count(c, "Rock_Stone", 20, 10, 20));
    }

    @Test
    void reloadedMappingChangesTheNextImport() throws Exception {
        ConsoleServer c = ConsoleServer.operator();
        stoneCube("s.schem", 1, 1, 1);
        c.write("mapping.json", "{ \"stone\": \"Soil_Sand\" }");
        // One mapping entry is loaded and maxBlocks keeps its default of 2000000.
        assertEquals("Mapping (1 entries) + config reloaded (maxBlocks=2000000).\n", c.run("/gsch reload"));
        c.run("/gsch import s");
        assertEquals("Soil_Sand", c.blockAt(0, 64, 0));
    }

    @Test
    void stopDuringAStreamingImportEndsItAndKeepsWhatWasPlaced() throws Exception {
        ConsoleServer c = streaming();
        stoneCube("big.schem", 20, 10, 20);
        c.run("/gsch import big");
        // Polls up to 500 times 5 ms, about 2.5 s, until the first batch has placed stone.
        for (int i = 0; i < 500 && count(c, "Rock_Stone", 20, 10, 20) == 0; i++) Thread.sleep(5);
        assertFalse(c.server.run("stop"));
        String out = c.awaitScheduled();
        int placed = count(c, "Rock_Stone", 20, 10, 20);
        // After 100 ms more the count must not change, so no batch runs after stop.
        Thread.sleep(100);
        assertEquals(placed, count(c, "Rock_Stone", 20, 10, 20));
        assertTrue(placed > 0 && placed < 4000, "placed " + placed);
        // The import never reaches its closing "Placed" summary.
        assertFalse(out.contains("Placed"), out);
    }
}
