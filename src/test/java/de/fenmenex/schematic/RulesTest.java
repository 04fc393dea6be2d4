/*
 * Tests the rules under the commands directly: the bit packing of each schematic format, how
 * Minecraft states resolve to Hytale ids and rotations, config clamping, and MiniJson's error
 * messages. Each test starts its own operator server, so the block registry and the default
 * mapping are loaded before the static resolver is called. The format tests write a file with
 * Schematics and pass the returned path straight to the format's parse method, without going
 * through the import command.
 */
package de.fenmenex.schematic;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static de.fenmenex.schematic.FenmenexSchematic.blockMapping;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on, with the shipped registry and default mapping loaded by a started server. */
class RulesTest {
    ConsoleServer c;

    @BeforeEach
    void start() throws Exception { c = ConsoleServer.operator(); }

    static FenmenexSchematic.ResolvedBlock resolve(String mc) { return FenmenexSchematic.BlockMapper.resolve(mc); }

    @Test
    void litematicValuesSpanningTwoLongsDecode() throws Exception {
        String[] palette = {"minecraft:air", "minecraft:stone", "minecraft:dirt", "minecraft:sand", "minecraft:gravel"};
        int[] cells = new int[27];
        // Five palette entries need 3 bits each, and 27 cells at 3 bits is 81 bits, which is two
        // longs; cell 21 starts at bit 63, so it spans both.
        for (int i = 0; i < 27; i++) cells[i] = i % 5;
        FenmenexSchematic.LoadedSchematic s = FenmenexSchematic.LitematicFormat.parse(
                Schematics.litematic("span.litematic", 3, 3, 3, palette, cells));
        // Schematics writes the region's z size as -3, and the parser reports a length of 3.
        assertEquals(3, s.length);
        assertArrayEquals(cells, s.blocks);
    }

    @Test
    void legacyAddBlocksGiveTheHighBits() throws Exception {
        // Cell 0 takes the low nibble (1), cell 1 the high nibble (2); cells 2 and 3 have none.
        FenmenexSchematic.LoadedSchematic s = FenmenexSchematic.LegacySchematicFormat.parse(
                Schematics.legacy("add.schematic", 4, 1, 1, new byte[]{1, 1, 4, 43}, new byte[]{0x21}));
        // With the high nibble shifted above the 8-bit id, cell 0 becomes 1 + (1 << 8) = 257 and
        // cell 1 becomes 1 + (2 << 8) = 513.
        assertArrayEquals(new String[]{"minecraft:unknown_257", "minecraft:unknown_513", "minecraft:cobblestone",
                "minecraft:smooth_stone_slab[type=double]"}, s.palette);
    }

    @Test
    void spongePaletteIndexesOfSeveralVarintBytes() throws Exception {
        // With 200 distinct states, palette indexes of 128 and up take two varint bytes; for
        // example, 199 is written as 0xC7, 0x01.
        String[] cells = new String[200];
        for (int i = 0; i < 200; i++) cells[i] = "minecraft:b" + i;
        FenmenexSchematic.LoadedSchematic s = FenmenexSchematic.SchemFormat.parse(
                Schematics.spongeV3("wide.schem", 200, 1, 1, cells));
        assertEquals(199, s.blocks[199]);
        assertEquals("minecraft:b199", s.palette[s.blocks[199]]);
    }

    @Test
    void resolveFindsTheMaterialAndItsShapeVariant() {
        assertEquals("Rock_Stone_Brick_Stairs", resolve("minecraft:stone_brick_stairs[facing=north,half=bottom]").hytaleId); // plural
        assertEquals("Wood_Hardwood_Stairs", resolve("minecraft:oak_stairs[facing=north,half=bottom]").hytaleId); // _planks, _Planks stripped
        assertEquals("Wood_Hardwood_Planks_Half", resolve("minecraft:oak_slab[type=bottom]").hytaleId);          // suffix appended
        assertEquals("Wood_Hardwood_Planks", resolve("minecraft:oak_slab[type=double]").hytaleId);               // double: full block
        assertEquals("Wood_Hardwood_Planks", resolve("minecraft:oak_fence[north=true,south=true]").hytaleId);     // no variant: base
        assertEquals("Rock_Stone_Cobble_Wall", resolve("minecraft:cobblestone_wall[north=low]").hytaleId);
        // A mapping keyed by the full block name, without namespace or properties, is used in
        // place of the material rule.
        blockMapping.put("granite_stairs", "Rock_Stone_Stairs");
        assertEquals("Rock_Stone_Stairs", resolve("minecraft:granite_stairs[facing=north]").hytaleId);         // full name
        // A mapping to an id the registry doesn't hold resolves to null rather than to a block.
        blockMapping.put("granite", "Not_A_Block");
        assertNull(resolve("minecraft:granite"));
        assertNull(resolve("minecraft:air"));
        assertNull(resolve("minecraft:crafting_table"));
        // The upper half of a door resolves to nothing, and the lower half resolves to a block
        // marked fragile.
        assertNull(resolve("minecraft:oak_door[facing=east,half=upper]"));
        assertTrue(resolve("minecraft:oak_door[facing=east,half=lower]").fragile);
        assertFalse(resolve("minecraft:stone").fragile);
    }

    static void assertRotation(Rotation pitch, Rotation yaw, String mc) {
        FenmenexSchematic.ResolvedBlock rb = resolve(mc);
        // Pitch and yaw are compared as one "pitch/yaw" string, with the state in the failure
        // message.
        assertEquals(pitch + "/" + yaw, rb.pitch + "/" + rb.yaw, mc);
    }

    @Test
    void rotationFollowsFacingHalfAxisAndConnections() {
        assertRotation(Rotation.None, Rotation.OneEighty, "minecraft:stone_stairs[facing=south,half=bottom]");
        assertRotation(Rotation.OneEighty, Rotation.OneEighty, "minecraft:stone_stairs[facing=north,half=top]");
        // Listed None in the registry; the loader gives stairs their kind.
        assertRotation(Rotation.None, Rotation.TwoSeventy, "minecraft:cobblestone_stairs[facing=east,half=bottom]");
        assertRotation(Rotation.None, Rotation.TwoSeventy, "minecraft:chest[facing=west]");
        assertRotation(Rotation.OneEighty, Rotation.None, "minecraft:oak_slab[type=top]");
        assertRotation(Rotation.None, Rotation.None, "minecraft:oak_slab[type=bottom]");
        assertRotation(Rotation.Ninety, Rotation.Ninety, "minecraft:oak_log[axis=x]");
        assertRotation(Rotation.Ninety, Rotation.None, "minecraft:oak_log[axis=z]");
        assertRotation(Rotation.None, Rotation.None, "minecraft:oak_log[axis=y]");
        // A wall with its north and south sides connected turns by yaw Ninety, while east and west
        // connections leave it at None.
        assertRotation(Rotation.None, Rotation.Ninety, "minecraft:cobblestone_wall[north=low,south=tall,east=none,west=none]");
        assertRotation(Rotation.None, Rotation.None, "minecraft:cobblestone_wall[north=none,south=none,east=low,west=low]");
        // A fence with only an east connection keeps yaw None.
        assertRotation(Rotation.None, Rotation.None, "minecraft:oak_fence[north=false,south=false,east=true,west=false]");
    }

    @Test
    void configValuesAreClampedAndWrittenBack() throws Exception {
        // Every value here is out of range: reload clamps maxBlocks to 1, batchThreshold to 0,
        // batchSize to 100 and batchIntervalMs to 10, and writes the clamped values back to the
        // file.
        c.write("config.json", "{\"maxBlocks\": -5, \"batchThreshold\": -1, \"batchSize\": 5, \"batchIntervalMs\": 1}");
        assertTrue(c.run("/gsch reload").endsWith("(maxBlocks=1).\n"));
        String config = Files.readString(ConsoleServer.DIR.resolve("config.json"));
        assertTrue(config.contains("\"maxBlocks\": 1,") && config.contains("\"batchThreshold\": 0,")
                && config.contains("\"batchSize\": 100,") && config.contains("\"batchIntervalMs\": 10"), config);
        // 5000000000 is above the int range, and reload then reports 2000000.
        c.write("config.json", "{\"maxBlocks\": 5000000000}");
        assertTrue(c.run("/gsch reload").endsWith("(maxBlocks=2000000).\n"));
    }

    @Test
    void miniJsonRejectsMalformedText() {
        assertEquals("expected object", assertThrows(IllegalArgumentException.class,
                () -> FenmenexSchematic.MiniJson.parseObject("[1, 2]")).getMessage());
        assertEquals("unterminated string", assertThrows(IllegalArgumentException.class,
                () -> FenmenexSchematic.MiniJson.parseObject("{\"a\": \"b")).getMessage());
        assertEquals("bad boolean", assertThrows(IllegalArgumentException.class,
                () -> FenmenexSchematic.MiniJson.parseObject("{\"a\": tru}")).getMessage());
        assertEquals("unexpected EOF", assertThrows(IllegalArgumentException.class,
                () -> FenmenexSchematic.MiniJson.parseObject("{\"a\": ")).getMessage());
        // Positions count from 0, so the 1 in {"a" 1} is at index 5, where ':' was expected.
        assertEquals("expected ':' at 5", assertThrows(IllegalArgumentException.class,
                () -> FenmenexSchematic.MiniJson.parseObject("{\"a\" 1}")).getMessage());
        // In {"a": 1 2} the 2 sits at index 8, where the object should have closed.
        assertEquals("expected '}' at 8", assertThrows(IllegalArgumentException.class,
                () -> FenmenexSchematic.MiniJson.parseObject("{\"a\": 1 2}")).getMessage());
    }
}
