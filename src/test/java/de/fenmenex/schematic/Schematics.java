/*
 * Builds small gzipped NBT schematics in the four layouts the importer reads (Sponge v2, Sponge
 * v3, Litematica and legacy MCEdit) inside the imports/ folder. Each builder puts a tree of maps,
 * lists, shorts, ints, strings, byte arrays and long arrays together, and write serializes it as a
 * root compound. payload walks that tree recursively, and type gives each value's NBT tag id. Maps
 * are LinkedHashMaps where order matters, so tags are written in the order they were put in.
 */
package de.fenmenex.schematic;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** Writes small schematic files (gzipped NBT) into imports/. Cells are in x, then z, then y order. */
final class Schematics {
    private Schematics() {}

    static Path write(String file, Map<String, Object> root) throws IOException {
        Path p = ConsoleServer.DIR.resolve("imports").resolve(file);
        // Closing the stream through try-with-resources finishes the gzip trailer; a file that is
        // left unclosed would be truncated.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(p)))) {
            // Tag 10, a compound, with an empty name, opens the root compound.
            out.writeByte(10);
            out.writeUTF("");
            payload(out, root);
        }
        return p;
    }

    /**
     * These are the NBT tag ids for short, int, byte array, string, list and compound; any other
     * value is treated as a long[] (tag 12).
     */
    private static int type(Object v) {
        if (v instanceof Short) return 2;
        if (v instanceof Integer) return 3;
        if (v instanceof byte[]) return 7;
        if (v instanceof String) return 8;
        if (v instanceof List) return 9;
        if (v instanceof Map) return 10;
        return 12; // long[]
    }

    private static void payload(DataOutputStream out, Object v) throws IOException {
        if (v instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.writeByte(type(e.getValue()));
                // writeUTF gives a 2-byte length and modified UTF-8, the form NBT uses for names
                // and strings.
                out.writeUTF((String) e.getKey());
                payload(out, e.getValue());
            }
            // Tag 0 closes the compound.
            out.writeByte(0);
        } else if (v instanceof List<?> l) {
            // A list holds the element tag of its first item, or 0 when it is empty, then its
            // length; every item must be of that same type.
            out.writeByte(l.isEmpty() ? 0 : type(l.get(0)));
            out.writeInt(l.size());
            for (Object o : l) payload(out, o);
        } else if (v instanceof Short s) out.writeShort(s);
        else if (v instanceof Integer i) out.writeInt(i);
        else if (v instanceof String s) out.writeUTF(s);
        else if (v instanceof byte[] b) { out.writeInt(b.length); out.write(b); }
        else { long[] a = (long[]) v; out.writeInt(a.length); for (long x : a) out.writeLong(x); }
    }

    private static Map<String, Object> dims(int w, int h, int l) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Dimensions are stored as NBT shorts, so each one must fit in 16 bits.
        m.put("Width", (short) w);
        m.put("Height", (short) h);
        m.put("Length", (short) l);
        return m;
    }

    /** Palette (state to index, first seen first) and varint Data of the cells. */
    private static Map<String, Object> spongeBlocks(String... cells) {
        Map<String, Object> palette = new LinkedHashMap<>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String c : cells) {
            // A new state gets the palette's size before it is added as its index, so the first
            // state seen is 0, the next new one is 1, and so on; the Integer values become int
            // tags.
            int v = (Integer) palette.computeIfAbsent(c, k -> palette.size());
            // Each byte carries the low 7 bits, with 0x80 set while more bytes follow; 199 gives
            // 0xC7 and then 1.
            for (; v >= 0x80; v >>>= 7) data.write(v & 0x7F | 0x80);
            data.write(v);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Palette", palette);
        m.put("Data", data.toByteArray());
        return m;
    }

    /** Sponge v2: palette and BlockData at the root. */
    static Path spongeV2(String file, int w, int h, int l, String... cells) throws IOException {
        Map<String, Object> root = dims(w, h, l);
        root.put("Version", 2);
        Map<String, Object> blocks = spongeBlocks(cells);
        // v2 keeps the palette at the root and names the cell bytes BlockData instead of Data.
        root.put("Palette", blocks.get("Palette"));
        root.put("BlockData", blocks.get("Data"));
        return write(file, root);
    }

    /** Sponge v3: a Schematic compound with a Blocks compound. */
    static Path spongeV3(String file, int w, int h, int l, String... cells) throws IOException {
        Map<String, Object> s = dims(w, h, l);
        s.put("Version", 3);
        s.put("Blocks", spongeBlocks(cells));
        return write(file, Map.of("Schematic", s));
    }

    /** Litematica: one region; palette entries "name" or "name[k=v,...]"; cells index the palette. */
    static Path litematic(String file, int w, int h, int l, String[] palette, int... cells) throws IOException {
        List<Object> states = new ArrayList<>();
        for (String p : palette) {
            // McState.parse splits a palette entry into its name and properties; an entry with no
            // properties gets no Properties tag.
            FenmenexSchematic.McState st = FenmenexSchematic.McState.parse(p);
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("Name", st.base);
            if (!st.props.isEmpty()) state.put("Properties", new LinkedHashMap<String, Object>(st.props));
            states.add(state);
        }
        // Bits per cell are enough for the highest index, with at least 2; 3 entries need 2 bits
        // and 5 entries need 3.
        int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.length - 1));
        // The count of longs rounds the total bit count up to a multiple of 64.
        long[] packed = new long[(cells.length * bits + 63) / 64];
        for (int i = 0; i < cells.length; i++) {
            long pos = (long) i * bits;
            // pos >>> 6 is the long that holds the cell and pos & 63 is the bit where it starts
            // inside that long.
            packed[(int) (pos >>> 6)] |= (long) cells[i] << (pos & 63);
            // A cell that crosses a long boundary puts its remaining high bits at the bottom of
            // the next long; at bit 63 with 3 bits, the top 2 bits spill over.
            if ((pos & 63) + bits > 64) packed[(int) (pos >>> 6) + 1] |= (long) cells[i] >>> (64 - (pos & 63));
        }
        Map<String, Object> region = new LinkedHashMap<>();
        // The z size is written as negative, and the reader still takes its length as l.
        region.put("Size", Map.of("x", w, "y", h, "z", -l));
        region.put("BlockStatePalette", states);
        region.put("BlockStates", packed);
        return write(file, Map.of("Regions", Map.of("Main", region)));
    }

    /** Legacy MCEdit: numeric Blocks, with the AddBlocks nibbles when given. */
    static Path legacy(String file, int w, int h, int l, byte[] blocks, byte[] addBlocks) throws IOException {
        Map<String, Object> root = dims(w, h, l);
        root.put("Blocks", blocks);
        // The AddBlocks tag is only written when nibbles are passed in.
        if (addBlocks != null) root.put("AddBlocks", addBlocks);
        return write(file, root);
    }
}
