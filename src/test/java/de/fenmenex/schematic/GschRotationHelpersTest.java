/*
 * Checks the rotation helper commands (test, teststairs, calibrate and read) by reading the block
 * id and packed rotation index at fixed places around the player. assertBlock compares id and
 * rotation as one "id@rotation" string, so a failure shows both values and the position. The
 * expected indexes are built as yaw | pitch << 2; for example, 2 << 2 = 8 is pitch OneEighty with
 * yaw 0.
 */
package de.fenmenex.schematic;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The player stands at (0, 64, 0). Rotation index = yaw | pitch << 2 | roll << 4, in quarter turns. */
class GschRotationHelpersTest {

    static void assertBlock(ConsoleServer c, String id, int rotation, int x, int y, int z) {
        assertEquals(id + "@" + rotation, c.blockAt(x, y, z) + "@" + c.rotationAt(x, y, z), "at " + x + "," + y + "," + z);
    }

    @Test
    void testPlacesTheMappedStairAboveThePlayerWithSixMarkers() throws Exception {
        ConsoleServer c = ConsoleServer.operator();
        // The stair goes one block above the player at (0,65,0), with six wool markers around it:
        // red at +x, green at -x, blue at +z, yellow at -z, white above and black below.
        assertTrue(c.run("/gsch test").startsWith("=== Rotation Calibration ===\n"));
        assertBlock(c, "Wood_Hardwood_Stairs", 0, 0, 65, 0);
        assertBlock(c, "Cloth_Block_Wool_Red", 0, 1, 65, 0);
        assertBlock(c, "Cloth_Block_Wool_Green", 0, -1, 65, 0);
        assertBlock(c, "Cloth_Block_Wool_Blue", 0, 0, 65, 1);
        assertBlock(c, "Cloth_Block_Wool_Yellow", 0, 0, 65, -1);
        assertBlock(c, "Cloth_Block_Wool_White", 0, 0, 66, 0);
        assertBlock(c, "Cloth_Block_Wool_Black", 0, 0, 64, 0);
        // After the reload maps stone to Rock_Stone, the same command places Rock_Stone_Stairs, so
        // the stair it uses follows the mapping for stone.
        c.write("mapping.json", "{ \"stone\": \"Rock_Stone\" }");
        c.run("/gsch reload", "/gsch test");
        assertBlock(c, "Rock_Stone_Stairs", 0, 0, 65, 0);
    }

    @Test
    void teststairsPlacesStoneStairsAsTheImporterResolvesThem() throws Exception {
        ConsoleServer c = ConsoleServer.operator();
        String out = c.run("/gsch teststairs");
        assertTrue(out.contains("  (-2,64,-3) half=bottom facing=east -> yaw=TwoSeventy pitch=None\n"), out);
        assertTrue(out.contains("  (2,64,-5) half=top facing=west -> yaw=TwoSeventy pitch=OneEighty\n"), out);
        // The north marker's place (0, 64, -5) is taken by the top stair facing north, placed after it.
        assertBlock(c, "Cloth_Block_Wool_Red", 0, 5, 64, 0);
        assertBlock(c, "Cloth_Block_Wool_Green", 0, -5, 64, 0);
        assertBlock(c, "Cloth_Block_Wool_Blue", 0, 0, 64, 5);
        // The top-half values all carry pitch OneEighty (8) plus a yaw; for example, 11 = 3 | 2 <<
        // 2 is the west-facing top stair that the output reports as yaw TwoSeventy, pitch
        // OneEighty.
        int[] bottom = {2, 3, 0, 1}, top = {8, 9, 10, 11}; // facing south, east, north, west
        for (int col = 0; col < 4; col++) {
            // Columns sit at x = -4, -2, 0, 2, with bottom stairs on row z = -3 and top stairs on
            // row z = -5.
            assertBlock(c, "Rock_Stone_Stairs", bottom[col], -4 + 2 * col, 64, -3);
            assertBlock(c, "Rock_Stone_Stairs", top[col], -4 + 2 * col, 64, -5);
        }
    }

    @Test
    void calibratePlacesEachReferenceBlockAtEveryYawAndTwoPitches() throws Exception {
        ConsoleServer c = ConsoleServer.operator();
        // Rows go at z = -2 - 2 * row, so the ninth row (row 8), the half planks, is at z = -18,
        // matching the slab label.
        assertTrue(c.run("/gsch calibrate").contains("  z=-18: Slab (UpDown)\n"));
        assertBlock(c, "Cloth_Block_Wool_Red", 0, 5, 64, 0);
        assertBlock(c, "Cloth_Block_Wool_Green", 0, -5, 64, 0);
        assertBlock(c, "Cloth_Block_Wool_Blue", 0, 0, 64, 5);
        assertBlock(c, "Cloth_Block_Wool_Yellow", 0, 0, 64, -5);
        String[] rows = {"Rock_Stone_Stairs", "Furniture_Ancient_Chest_Small", "Bench_Furnace", "Furniture_Ancient_Door",
                "Furniture_Ancient_Window", "Rock_Stone_Cobble_Wall", "Wood_Goldenwood_Fence", "Wood_Oak_Trunk",
                "Wood_Goldenwood_Planks_Half"};
        int[] rotations = {0, 1, 2, 3, 2 << 2, 1 << 2}; // x = -4 .. 6: yaw 0, 90, 180, 270; pitch 180, 90
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rotations.length; col++) {
                assertBlock(c, rows[row], rotations[col], -4 + 2 * col, 64, -2 - 2 * row);
            }
        }
    }

    @Test
    void readReportsTheBlockAtThePlayersFeet() throws Exception {
        ConsoleServer c = ConsoleServer.operator();
        // Before any import there is nothing under the player's feet to report.
        assertEquals("No block found near your position. Stand ON a placed block and try again.\n", c.run("/gsch read"));
        Schematics.spongeV2("step.schem", 1, 1, 1, "minecraft:stone_brick_stairs[facing=north,half=top]");
        c.run("/gsch import step");
        // 10 = 2 | 2 << 2, which is yaw OneEighty and pitch OneEighty, the same values /gsch read
        // prints.
        assertBlock(c, "Rock_Stone_Brick_Stairs", 10, 0, 64, 0);
        assertEquals("Block at (0,64,0)\n  id     = Rock_Stone_Brick_Stairs\n  rotIdx = 10\n"
                + "  yaw    = OneEighty\n  pitch  = OneEighty\n  roll   = None\n", c.run("/gsch read"));
    }
}
