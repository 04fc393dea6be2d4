/*
 * Imports block schematics from the plugin's imports folder into a Hytale world through the /gsch
 * command, and can cancel or undo them. A file is read as NBT and turned by one of three format
 * parsers into a LoadedSchematic, which is a palette of namespaced block strings plus one palette
 * index per cell. Each palette string is resolved once by BlockMapper, through mapping.json and
 * the embedded rotation registry, into a Hytale id with pitch, yaw and roll. Placer then writes
 * the cells in one world task, or, above batchThreshold cells, a StreamingPlacer runs batches on
 * the server's scheduled executor and hands each batch to the world thread. The previous block and
 * rotation of every written cell go into a Snapshot kept per player UUID, which /gsch undo
 * replays. The static maps and the config are shared by all commands and re-read by /gsch reload.
 */
package de.fenmenex.schematic;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.blocktype.component.BlockPhysics;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * FenmenexSchematic
 *
 * Command:
 *   /gsch list                         -- list files in plugins/FenmenexSchematic/imports
 *   /gsch info <file>                  -- show size/format of schematic
 *   /gsch import <file> [N|E|S|W]      -- place schematic at your position
 *   /gsch undo                         -- revert your last import
 *   /gsch cancel                       -- abort a streaming import (rolls back to start)
 *   /gsch test | teststairs | calibrate | read -- rotation verification helpers
 *   /gsch reload                       -- reload mapping.json and config.json
 *
 * Mapping file: plugins/FenmenexSchematic/mapping.json
 *   { "oak_stairs": "Rock_Stone_Stairs", ... }
 *   (keys = MC name without "minecraft:" prefix)
 *
 * Rotation registry: embedded in the JAR as /hytale_registry.json
 * (Hytale block ID -> rotation kind).
 *
 * Accepted file formats: .litematic, .schem (Sponge v2/v3), .schematic (Alpha/legacy NBT)
 *
 * Imports above maxBlocks cells (config.json) are refused.
 */
public class FenmenexSchematic extends JavaPlugin {

    // ── paths ────────────────────────────────────────────────────────────────
    private static final String IMPORTS_SUBDIR  = "imports";
    private static final String LOGS_SUBDIR     = "logs";
    private static final String MAPPING_FILE    = "mapping.json";

    // Extra chunk margin added to the snapshot radius beyond the bbox.
    private static final int SNAPSHOT_RADIUS_PAD = 1;

    /**
     * These paths are set in setup and then read by static code: config load and save, import
     * lookup and the missing-block logs. They hold null until setup has run, so SchemConfig.load
     * and the command handlers depend on setup running first.
     */
    static Path pluginDir;
    static Path importsDir;
    static Path logsDir;
    static Path mappingPath;

    /**
     * Keys are MC short names without the namespace, values are Hytale block ids. loadMapping
     * fills this map and reload clears and refills it. Values that are not strings are dropped on
     * load, and BlockMapper only accepts a value that is also a key of hytaleRotation.
     */
    static final Map<String, String> blockMapping  = new HashMap<>();
    /**
     * Filled once from the embedded registry. Its key set is the whole list of ids that
     * BlockMapper.isValidBlockId accepts, and each value is the rotation kind string that
     * RotationRules.forState switches on.
     */
    static final Map<String, String> hytaleRotation = new HashMap<>(); // Hytale id -> rotation kind

    // Most recent import snapshot per player UUID, used by /gsch undo.
    static final Map<UUID, Snapshot> lastImport = new ConcurrentHashMap<>();

    // In-flight streaming placers. Key is player UUID. Finishing a placement
    // (or cancelling) removes the entry.
    static final Map<UUID, StreamingPlacer> activeStreams = new ConcurrentHashMap<>();

    // Loaded from plugins/FenmenexSchematic/config.json -- see SchemConfig.
    static volatile SchemConfig cfg = new SchemConfig();

    // ─────────────────────────────────────────────────────────────────────────
    public FenmenexSchematic(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // Order matters here. The directories must exist before SchemConfig.load may write a
        // default config.json, and the registry must be loaded before any mapping entry can be
        // validated. An exception at any step skips the rest, including command registration, and
        // is only logged.
        try {
            // A relative path, so it is resolved against the server process's working directory.
            pluginDir  = Paths.get("plugins", "FenmenexSchematic");
            importsDir = pluginDir.resolve(IMPORTS_SUBDIR);
            logsDir    = pluginDir.resolve(LOGS_SUBDIR);
            mappingPath = pluginDir.resolve(MAPPING_FILE);
            Files.createDirectories(importsDir);
            Files.createDirectories(logsDir);
            cfg = SchemConfig.load();
            loadEmbeddedRegistry();
            loadMapping();
            getCommandRegistry().registerCommand(new GschCommand(this));
        } catch (Exception e) {
            logWarn("Setup failed: " + e);
        }
    }

    @Override
    protected void shutdown() {
        // Stop every streaming task; blocks already placed stay in place.
        for (StreamingPlacer p : activeStreams.values()) p.stopTask();
        // Clearing the map after stopping the tasks means no stale entry can later make an import
        // or undo report that a stream is still running.
        activeStreams.clear();
    }

    // ── logging ──────────────────────────────────────────────────────────────
    void log(String msg) {
        getLogger().info(msg);
    }
    void logWarn(String msg) {
        getLogger().warning(msg);
    }

    static boolean isOp(PlayerRef player) {
        // A player counts as operator only when the permissions module grants the wildcard node
        // "*". Every /gsch subcommand is gated on this check before any argument is parsed.
        return PermissionsModule.get().hasPermission(player.getUuid(), "*");
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Config
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Config file at plugins/FenmenexSchematic/config.json. Read at plugin setup
     * and on {@code /gsch reload}. Missing file or any key = fall back to the
     * default below. Set {@code batchThreshold} to 0 to always stream.
     */
    static final class SchemConfig {
        /** Hard upper limit. Imports with more cells are refused outright. */
        int    maxBlocks       = 2_000_000;
        /** Above this cell count the import streams across batches; at or below it
         *  runs in one tick. Set to 0 to always stream, or to maxBlocks to
         *  disable streaming. */
        int    batchThreshold  = 100_000;
        /** Cells processed per batch. */
        int    batchSize       = 10_000;
        /** Milliseconds between batches. 50 ms = one tick. */
        int    batchIntervalMs = 50;

        /**
         * Each field starts at its default, so a key that is absent from the file keeps its
         * default value.
         */
        static SchemConfig load() {
            SchemConfig c = new SchemConfig();
            try {
                Path p = pluginDir.resolve("config.json");
                // On first run the file does not exist, so the defaults are written out and
                // returned without any parsing.
                if (!Files.exists(p)) {
                    // Write out defaults so the file is discoverable and self-documenting.
                    c.save();
                    return c;
                }
                String raw = Files.readString(p);
                Integer v;
                // Values are clamped, not rejected. For example batchSize 50 becomes 100,
                // batchIntervalMs 5 becomes 10, a negative batchThreshold becomes 0, and maxBlocks
                // 0 becomes 1. The clamped values are then written back, so the file on disk shows
                // what is actually in use.
                if ((v = extractInt(raw, "maxBlocks"))       != null) c.maxBlocks       = Math.max(1, v);
                if ((v = extractInt(raw, "batchThreshold"))  != null) c.batchThreshold  = Math.max(0, v);
                if ((v = extractInt(raw, "batchSize"))       != null) c.batchSize       = Math.max(100, v);
                if ((v = extractInt(raw, "batchIntervalMs")) != null) c.batchIntervalMs = Math.max(10, v);
                // Write back the normalized file.
                c.save();
            } catch (IOException | NumberFormatException e) {
                // Non-fatal: keep defaults.
            }
            // A value too large for an int makes Integer.parseInt throw NumberFormatException. The
            // catch then returns c with the keys parsed before it, keeps defaults for the rest,
            // and does not rewrite the file. An unreadable file likewise yields the defaults.
            return c;
        }

        /**
         * Writes the config to plugins/FenmenexSchematic/config.json (via a temp
         * file and an atomic move). The extractInt parser only looks for the four
         * keys, so the human-readable extras don't affect reading.
         */
        void save() throws IOException {
            // Inside _fields each key is followed by a string, not a number. extractInt's pattern
            // needs digits after the colon, so it skips those entries and finds the numeric
            // entries further down. This keeps the documentation block from shadowing the real
            // values.
            String json =
                "{\n" +
                "  \"_info\": \"FenmenexSchematic config. /gsch reload to re-read.\",\n" +
                "  \"_fields\": {\n" +
                "    \"maxBlocks\":       \"hard upper limit, imports above this cell count are refused\",\n" +
                "    \"batchThreshold\":  \"above this cell count the import streams in batches (0 = always stream)\",\n" +
                "    \"batchSize\":       \"cells processed per batch (min 100)\",\n" +
                "    \"batchIntervalMs\": \"milliseconds between batches (min 10, 50 = one tick)\"\n" +
                "  },\n" +
                "  \"maxBlocks\": " + maxBlocks + ",\n" +
                "  \"batchThreshold\": " + batchThreshold + ",\n" +
                "  \"batchSize\": " + batchSize + ",\n" +
                "  \"batchIntervalMs\": " + batchIntervalMs + "\n" +
                "}\n";
            // The JSON is written to a temporary sibling file first and then moved over
            // config.json. A reader therefore sees either the old file or the complete new one.
            Path p = pluginDir.resolve("config.json");
            Path tmp = pluginDir.resolve("config.json.tmp");
            Files.writeString(tmp, json);
            // ATOMIC_MOVE makes Files.move throw AtomicMoveNotSupportedException, an IOException,
            // on a file system that cannot rename atomically. That exception propagates to the
            // caller; load catches it and keeps its values.
            Files.move(tmp, p,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        }

        /**
         * Pattern.quote makes the key match literally. Only an optional minus and the following
         * digits are captured, so "1.5" yields 1 and "1e3" yields 1. Only the first matching
         * occurrence is used, and null means the key was not found with a number after it.
         */
        private static Integer extractInt(String json, String key) {
            Matcher m = Pattern
                .compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)")
                .matcher(json);
            return m.find() ? Integer.parseInt(m.group(1)) : null;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Tiny JSON parser — enough for { "key": "value", ... }
    // ═════════════════════════════════════════════════════════════════════════
    static final class MiniJson {
        /**
         * s is the whole input and i is the shared read cursor. Every parse method starts at i and
         * leaves i just past what it consumed, which is how the recursive methods chain without
         * passing positions around.
         */
        private final String s;
        private int i;

        private MiniJson(String s) { this.s = s; this.i = 0; }

        /**
         * Only the first value is read; text after its closing brace is not examined. Malformed
         * input surfaces as IllegalArgumentException, or as its subclass NumberFormatException
         * from parseNum.
         */
        static Map<String, Object> parseObject(String text) {
            MiniJson p = new MiniJson(text);
            p.skipWs();
            // Top level must be an object.
            Object v = p.parseValue();
            if (!(v instanceof Map)) throw new IllegalArgumentException("expected object");
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) v;
            return m;
        }

        /**
         * Dispatches on the first non-whitespace character. Anything that is not an object, array,
         * string, boolean or null is handed to parseNum. A stray character such as '}' therefore
         * gives an empty number string, which both Long.parseLong and Double.parseDouble reject.
         */
        private Object parseValue() {
            skipWs();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected EOF");
            char c = s.charAt(i);
            if (c == '{') return parseObj();
            if (c == '[') return parseArr();
            if (c == '"') return parseStr();
            if (c == 't' || c == 'f') return parseBool();
            if (c == 'n') { expect("null"); return null; }
            return parseNum();
        }

        /**
         * LinkedHashMap keeps keys in file order. A repeated key is put again, so its last value
         * wins.
         */
        private Map<String, Object> parseObj() {
            Map<String, Object> m = new LinkedHashMap<>();
            expect('{');
            skipWs();
            // The empty object "{}" returns at once; without this check parseStr would be called
            // on '}' and fail.
            if (peek() == '}') { i++; return m; }
            while (true) {
                skipWs();
                String key = parseStr();
                skipWs();
                expect(':');
                Object val = parseValue();
                m.put(key, val);
                skipWs();
                // The loop stops at the first position that is not a comma, and expect('}')
                // rejects anything else there. A trailing comma, as in {"a":"b",}, makes the next
                // parseStr fail on the closing brace.
                if (peek() != ',') break;
                i++;
            }
            expect('}');
            return m;
        }

        /**
         * Works like parseObj but with values only. "[]" returns an empty list, and a trailing
         * comma fails in parseValue when it reaches ']'.
         */
        private List<Object> parseArr() {
            List<Object> l = new ArrayList<>();
            expect('[');
            skipWs();
            if (peek() == ']') { i++; return l; }
            while (true) {
                l.add(parseValue());
                skipWs();
                if (peek() != ',') break;
                i++;
            }
            expect(']');
            return l;
        }

        /**
         * Reads up to the first unescaped quote. If the input ends before that quote, the method
         * throws "unterminated string".
         */
        private String parseStr() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c == '\\') {
                    char n = s.charAt(i++);
                    switch (n) {
                        case 'n' -> sb.append('\n');
                        case 't' -> sb.append('\t');
                        case '"' -> sb.append('"');
                        case '\\' -> sb.append('\\');
                        case '/' -> sb.append('/');
                        case 'r' -> sb.append('\r');
                        case 'b' -> sb.append('\b');
                        case 'f' -> sb.append('\f');
                        case 'u' -> { sb.append((char)Integer.parseInt(s.substring(i, i+4), 16)); i += 4; }
                        // An unknown escape keeps the escaped character itself; for example \q
                        // becomes q.
                        default -> sb.append(n);
                    }
                } else sb.append(c);
            }
            throw new IllegalArgumentException("unterminated string");
        }

        /**
         * Scans any run of digits, dots, signs and exponent letters without checking the grammar.
         * Text with a dot or an exponent becomes a Double, anything else a Long, and an integer
         * beyond long range falls back to Double. For example 42 gives Long 42, 4.2e1 gives Double
         * 42.0, and 99999999999999999999 gives a Double.
         */
        private Object parseNum() {
            int start = i;
            if (peek() == '-') i++;
            while (i < s.length() && "0123456789.eE+-".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.contains(".") || num.contains("e") || num.contains("E"))
                return Double.parseDouble(num);
            try { return Long.parseLong(num); }
            catch (NumberFormatException e) { return Double.parseDouble(num); }
        }

        /**
         * Only the exact lowercase words are accepted; parseValue sends any token starting with t
         * or f here.
         */
        private Boolean parseBool() {
            if (s.startsWith("true", i))  { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            throw new IllegalArgumentException("bad boolean");
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }
        private void expect(String str) {
            if (!s.startsWith(str, i)) throw new IllegalArgumentException("expected '" + str + "' at " + i);
            i += str.length();
        }
        /**
         * Returns char 0 at end of input. Since 0 never equals a delimiter, the callers' checks
         * fall through and expect reports the position.
         */
        private char peek() { return i < s.length() ? s.charAt(i) : 0; }
        private void skipWs() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Mapping
    // ═════════════════════════════════════════════════════════════════════════
    private void loadEmbeddedRegistry() throws IOException {
        // The rotation registry ships inside the jar; read-only.
        try (InputStream is = getClass().getResourceAsStream("/hytale_registry.json")) {
            // If the resource is missing, only a warning is logged. hytaleRotation then stays
            // empty, so isValidBlockId rejects every id and no block resolves until the plugin is
            // rebuilt with the resource.
            if (is == null) {
                logWarn("Embedded hytale_registry.json missing!");
                return;
            }
            String raw = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> json = MiniJson.parseObject(raw);
            for (Map.Entry<String, Object> e : json.entrySet()) {
                // Only string values are kept; an id whose kind is a number, object or null is not
                // registered and cannot be placed.
                if (e.getValue() instanceof String v) hytaleRotation.put(e.getKey(), v);
            }

            // Stairs, fence gates and walls listed without a rotation kind
            // still get one based on their ID suffix.
            int stairs = 0, gates = 0, walls = 0;
            // Loops over a copy while writing into hytaleRotation. Only ids whose kind is exactly
            // "None" are changed, and the suffix is checked in the order stairs, fence gate, wall.
            // For example an id ending in _Stairs with kind None becomes UpDownNESW, while ids
            // that already carry another kind keep it.
            for (Map.Entry<String, String> e : new HashMap<>(hytaleRotation).entrySet()) {
                if (!"None".equals(e.getValue())) continue;
                String k = e.getKey();
                if      (k.endsWith("_Stairs"))     { hytaleRotation.put(k, "UpDownNESW"); stairs++; }
                else if (k.endsWith("_Fence_Gate")) { hytaleRotation.put(k, "NESW");       gates++; }
                else if (k.endsWith("_Wall"))       { hytaleRotation.put(k, "NESW");       walls++; }
            }
            log("Rotation registry: " + hytaleRotation.size() + " ids (kind from suffix: "
                + stairs + " stairs, " + gates + " fence gates, " + walls + " walls).");
        }
    }

    /**
     * The map is cleared before reading. If reading or parsing fails, the plugin runs with an
     * empty mapping, and so resolves no blocks, until a later load succeeds.
     */
    private void loadMapping() throws IOException {
        blockMapping.clear();
        String raw;
        // When no mapping.json exists, the embedded default is written to disk so it can be
        // edited, and the same bytes are parsed straight from memory.
        if (!Files.exists(mappingPath)) {
            try (InputStream is = getClass().getResourceAsStream("/default_mapping.json")) {
                if (is == null) { logWarn("Embedded default_mapping.json missing!"); return; }
                raw = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                Files.write(mappingPath, raw.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            raw = new String(Files.readAllBytes(mappingPath), StandardCharsets.UTF_8);
        }
        // MiniJson accepts any JSON object here. Only string values become mapping entries; nested
        // objects or numbers are silently dropped.
        Map<String, Object> json = MiniJson.parseObject(raw);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getValue() instanceof String v) blockMapping.put(e.getKey(), v);
        }
    }

    /**
     * Only IOException is caught and logged here. A malformed mapping.json throws
     * IllegalArgumentException from MiniJson, which reaches the command caller instead.
     */
    void reloadMapping() {
        try {
            loadMapping();
        } catch (IOException e) {
            logWarn("Mapping reload failed: " + e);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // NBT parser — minimal, just enough for .schem / .schematic / .litematic
    // ═════════════════════════════════════════════════════════════════════════
    static final class Nbt {
        /**
         * The values are the NBT tag type bytes as they appear in the stream; readPayload switches
         * on them, and TAG_END terminates a compound.
         */
        static final int TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4,
                         TAG_FLOAT = 5, TAG_DOUBLE = 6, TAG_BYTE_ARRAY = 7, TAG_STRING = 8,
                         TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;

        /**
         * value holds the Java type that readPayload produced: Byte, Short, Integer, Long, Float
         * or Double, byte[], String, List<Tag>, Map<String, Tag>, int[] or long[]. The accessors
         * cast without checking, so asking for the wrong kind throws ClassCastException. The
         * numeric ones go through Number, so they convert between widths.
         */
        static final class Tag {
            final int type;
            final Object value;
            Tag(int t, Object v) { type = t; value = v; }
            @SuppressWarnings("unchecked") public Map<String, Tag> asCompound() { return (Map<String, Tag>) value; }
            @SuppressWarnings("unchecked") public List<Tag> asList() { return (List<Tag>) value; }
            /**
             * Because of the Number cast, asInt works on TAG_BYTE, TAG_SHORT and TAG_INT alike;
             * palettes and sizes rely on this instead of checking the tag type.
             */
            public int asInt() { return ((Number) value).intValue(); }
            public short asShort() { return ((Number) value).shortValue(); }
            public long asLong() { return ((Number) value).longValue(); }
            public byte asByte() { return ((Number) value).byteValue(); }
            public String asString() { return (String) value; }
            public byte[] asByteArray() { return (byte[]) value; }
            public int[] asIntArray() { return (int[]) value; }
            public long[] asLongArray() { return (long[]) value; }
        }

        /**
         * Reads the whole file into memory first so the first two bytes can be inspected before
         * choosing a stream.
         */
        static Tag readFile(Path p) throws IOException {
            byte[] raw = Files.readAllBytes(p);
            InputStream base;
            // 0x1F 0x8B is the gzip magic header. Files that start with it are decompressed; any
            // other file is read as raw, uncompressed NBT.
            if (raw.length >= 2 && (raw[0] & 0xFF) == 0x1F && (raw[1] & 0xFF) == 0x8B) {
                base = new GZIPInputStream(new ByteArrayInputStream(raw));
            } else {
                base = new ByteArrayInputStream(raw);
            }
            try (DataInputStream in = new DataInputStream(base)) {
                // The root is one named tag: a type byte, a name, then the payload. The name is
                // read only to advance the stream and is discarded.
                int type = in.readUnsignedByte();
                // A leading TAG_END means the file has no root tag at all.
                if (type == TAG_END) throw new IOException("empty NBT");
                readString(in); // root name
                return readPayload(in, type);
            }
        }

        /**
         * The length is an unsigned 16-bit big-endian prefix, so one string is at most 65535
         * bytes, decoded here as UTF-8.
         */
        private static String readString(DataInputStream in) throws IOException {
            int len = in.readUnsignedShort();
            byte[] b = new byte[len];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }

        /**
         * Recursive: lists and compounds call back into readPayload for their children, so nesting
         * in the file becomes nesting of Tag values. DataInputStream reads every number
         * big-endian.
         */
        private static Tag readPayload(DataInputStream in, int type) throws IOException {
            switch (type) {
                case TAG_BYTE:       return new Tag(type, in.readByte());
                case TAG_SHORT:      return new Tag(type, in.readShort());
                case TAG_INT:        return new Tag(type, in.readInt());
                case TAG_LONG:       return new Tag(type, in.readLong());
                case TAG_FLOAT:      return new Tag(type, in.readFloat());
                case TAG_DOUBLE:     return new Tag(type, in.readDouble());
                case TAG_BYTE_ARRAY: {
                    int n = in.readInt();
                    byte[] b = new byte[n]; in.readFully(b);
                    return new Tag(type, b);
                }
                case TAG_STRING:     return new Tag(type, readString(in));
                case TAG_LIST: {
                    // A list stores one element type for all items, followed by an int count. A
                    // count of zero or less gives an empty list, because Math.max keeps the
                    // capacity non-negative and the loop does not run.
                    int elemType = in.readUnsignedByte();
                    int n = in.readInt();
                    List<Tag> list = new ArrayList<>(Math.max(0, n));
                    for (int i = 0; i < n; i++) list.add(readPayload(in, elemType));
                    return new Tag(type, list);
                }
                case TAG_COMPOUND: {
                    // Children are read until a TAG_END byte. LinkedHashMap keeps their file
                    // order, which LitematicFormat relies on to pick the first region. A repeated
                    // child name keeps the last payload.
                    Map<String, Tag> m = new LinkedHashMap<>();
                    while (true) {
                        int childType = in.readUnsignedByte();
                        if (childType == TAG_END) break;
                        String childName = readString(in);
                        m.put(childName, readPayload(in, childType));
                    }
                    return new Tag(type, m);
                }
                case TAG_INT_ARRAY: {
                    int n = in.readInt();
                    int[] a = new int[n];
                    for (int i = 0; i < n; i++) a[i] = in.readInt();
                    return new Tag(type, a);
                }
                case TAG_LONG_ARRAY: {
                    int n = in.readInt();
                    long[] a = new long[n];
                    for (int i = 0; i < n; i++) a[i] = in.readLong();
                    return new Tag(type, a);
                }
                default: throw new IOException("unknown NBT tag type: " + type);
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Unified schematic model (all formats normalize to this)
    // Palette (index → MC block string). Cell array holds palette indices.
    // ═════════════════════════════════════════════════════════════════════════
    static final class LoadedSchematic {
        /**
         * Cell counts along x, y and z; width times length is one horizontal layer.
         */
        final int width, height, length;
        /**
         * Entries may be null where a palette index is unused. Placement treats a null entry as
         * unresolved without reporting it as missing.
         */
        final String[] palette;       // indexed by palette int
        final int[] blocks;           // length W*H*L, values are palette indices

        LoadedSchematic(int w, int h, int l, String[] palette, int[] blocks) {
            this.width = w; this.height = h; this.length = l;
            this.palette = palette; this.blocks = blocks;
        }

        /**
         * x varies fastest, then z, then y. For width 4 and length 3, cell (1, 2, 2) is at (2 * 3
         * + 2) * 4 + 1 = 33. tickPlace inverts exactly this formula.
         */
        int indexOf(int x, int y, int z) {
            return (y * length + z) * width + x;
        }
        /**
         * Computed in int arithmetic, and used for the maxBlocks and batchThreshold checks as well
         * as for sizing the passes.
         */
        int totalBlocks() { return width * height * length; }
    }

    // ───── Sponge v2/v3 (.schem) ───────────────────────────────────────────
    static final class SchemFormat {
        /**
         * Reads both v2 and v3 layouts into the shared model; dimensions, palette and block data
         * are required and throw IOException when absent.
         */
        static LoadedSchematic parse(Path p) throws IOException {
            Nbt.Tag root = Nbt.readFile(p);
            if (root.type != Nbt.TAG_COMPOUND) throw new IOException("not a schem NBT");
            Map<String, Nbt.Tag> c = root.asCompound();
            // v3 files wrap everything in a Schematic compound. Unwrapping it here lets the code
            // below read v2 and v3 alike from c.
            if (c.containsKey("Schematic") && c.get("Schematic").type == Nbt.TAG_COMPOUND) {
                c = c.get("Schematic").asCompound();
            }
            Nbt.Tag wT = c.get("Width");
            Nbt.Tag hT = c.get("Height");
            Nbt.Tag lT = c.get("Length");
            if (wT == null || hT == null || lT == null) throw new IOException("schem missing dimensions");
            // Sizes are stored as signed shorts; masking with 0xFFFF reads them as unsigned, so a
            // stored -1 becomes 65535.
            int w = wT.asShort() & 0xFFFF;
            int h = hT.asShort() & 0xFFFF;
            int l = lT.asShort() & 0xFFFF;

            // v3 wraps blocks under "Blocks" compound; v2 has them at root.
            Map<String, Nbt.Tag> blocksC = c;
            // v3 keeps the palette and data inside a Blocks compound. Otherwise blocksC stays the
            // root map, as in v2.
            if (c.containsKey("Blocks") && c.get("Blocks").type == Nbt.TAG_COMPOUND)
                blocksC = c.get("Blocks").asCompound();

            Nbt.Tag paletteT = blocksC.get("Palette");
            if (paletteT == null) throw new IOException("schem missing Palette");
            Map<String, Nbt.Tag> palNbt = paletteT.asCompound();
            // The palette maps a block-state string to its index. The array is sized by the
            // largest index, so unused indices stay null; for example {stone: 0, dirt: 3} gives
            // length 4 with slots 1 and 2 null.
            int maxIdx = 0;
            for (Nbt.Tag t : palNbt.values()) maxIdx = Math.max(maxIdx, t.asInt());
            String[] palette = new String[maxIdx + 1];
            for (Map.Entry<String, Nbt.Tag> e : palNbt.entrySet())
                palette[e.getValue().asInt()] = e.getKey();

            Nbt.Tag dataT = blocksC.get("Data");
            // Data is tried first and BlockData second, so either key name is accepted.
            if (dataT == null) dataT = blocksC.get("BlockData");
            if (dataT == null) throw new IOException("schem missing Data/BlockData");
            byte[] data = dataT.asByteArray();
            int total = w * h * l;
            int[] blocks = new int[total];
            int pos = 0;
            int idx = 0;
            // Block data is a varint stream.
            while (pos < data.length && idx < total) {
                // Each index is a varint: the low 7 bits of each byte are added at increasing
                // shifts while the top bit is set. For example the bytes 0x81 0x01 give 1 + (1 <<
                // 7) = 129. Decoding stops when either the data or the cell count runs out, and
                // any cells left keep index 0.
                int v = 0, shift = 0;
                while (true) {
                    // A varint cut off by the end of the data keeps the bits read so far and is
                    // stored as is.
                    if (pos >= data.length) break;
                    int b = data[pos++];
                    v |= (b & 0x7F) << shift;
                    if ((b & 0x80) == 0) break;
                    shift += 7;
                }
                blocks[idx++] = v;
            }
            return new LoadedSchematic(w, h, l, palette, blocks);
        }
    }

    // ───── Litematica (.litematic) ──────────────────────────────────────────
    static final class LitematicFormat {
        /**
         * Only the first region in file order is read; further regions in the file are ignored.
         */
        static LoadedSchematic parse(Path p) throws IOException {
            Nbt.Tag root = Nbt.readFile(p);
            Map<String, Nbt.Tag> c = root.asCompound();
            Nbt.Tag regionsT = c.get("Regions");
            if (regionsT == null) throw new IOException("litematic missing Regions");
            Map<String, Nbt.Tag> regions = regionsT.asCompound();
            if (regions.isEmpty()) throw new IOException("litematic has no regions");
            Map.Entry<String, Nbt.Tag> first = regions.entrySet().iterator().next();
            Map<String, Nbt.Tag> reg = first.getValue().asCompound();

            Map<String, Nbt.Tag> sizeC = reg.get("Size").asCompound();
            int rx = sizeC.get("x").asInt();
            int ry = sizeC.get("y").asInt();
            int rz = sizeC.get("z").asInt();
            // A negative size along an axis is read as its absolute length, so w, h and l are
            // non-negative cell counts.
            int w = Math.abs(rx), h = Math.abs(ry), l = Math.abs(rz);

            List<Nbt.Tag> palL = reg.get("BlockStatePalette").asList();
            String[] palette = new String[palL.size()];
            for (int i = 0; i < palL.size(); i++) {
                Map<String, Nbt.Tag> state = palL.get(i).asCompound();
                // Each palette entry is rebuilt into the name[key=value,...] form that the other
                // parsers produce and McState.parse reads. For example Name minecraft:oak_stairs
                // with facing east and half top becomes
                // minecraft:oak_stairs[facing=east,half=top], with properties in compound order.
                String name = state.get("Name").asString();
                StringBuilder props = new StringBuilder(name);
                Nbt.Tag propsT = state.get("Properties");
                if (propsT != null && propsT.type == Nbt.TAG_COMPOUND) {
                    Map<String, Nbt.Tag> pc = propsT.asCompound();
                    if (!pc.isEmpty()) {
                        props.append('[');
                        boolean firstProp = true;
                        for (Map.Entry<String, Nbt.Tag> pe : pc.entrySet()) {
                            if (!firstProp) props.append(',');
                            firstProp = false;
                            props.append(pe.getKey()).append('=').append(pe.getValue().asString());
                        }
                        props.append(']');
                    }
                }
                palette[i] = props.toString();
            }

            long[] packed = reg.get("BlockStates").asLongArray();
            int total = w * h * l;
            // Bits per entry is the bit length of the largest palette index, but at least 2. Five
            // entries have largest index 4, which needs 3 bits; two entries have index 1, which
            // needs 1 bit, but 2 are used.
            int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.length - 1));
            long mask = (1L << bits) - 1;
            int[] blocks = new int[total];
            for (int i = 0; i < total; i++) {
                // Entries are packed end to end across long boundaries. With 3 bits, entry 21
                // starts at bit 63: bitOff is 63, so one bit comes from the top of packed[0], and
                // packed[1] shifted left by 64 - 63 = 1 supplies the next two.
                long bitPos = (long) i * bits;
                int longIdx = (int) (bitPos >>> 6);
                int bitOff = (int) (bitPos & 63);
                long val = packed[longIdx] >>> bitOff;
                // >>> fills with zeros from the top, and the mask removes the bits of the entries
                // that follow in the same long.
                if (bitOff + bits <= 64) val &= mask;
                else val = (val | (packed[longIdx + 1] << (64 - bitOff))) & mask;
                blocks[i] = (int) val;
            }
            return new LoadedSchematic(w, h, l, palette, blocks);
        }
    }

    // ───── Legacy MCEdit .schematic ─────────────────────────────────────────
    // Block IDs are numeric (0-255) optionally extended by an AddBlocks nibble
    // array for the upper range. The Data arrays with per-block variant bits
    // are ignored.
    //
    // We map common numeric IDs to their modern "minecraft:*" names and lean
    // on mapping.json to convert to Hytale IDs. Missing numeric IDs fall back
    // to "minecraft:unknown_<n>", which ends up in the missing-blocks log.
    static final class LegacySchematicFormat {
        // Curated classic-block-ID table. Not exhaustive. Variants that depend
        // on the Data nibble (wool colours, wood types, ...) map to the base block.
        private static final java.util.Map<Integer, String> LEGACY_IDS = buildLegacyIds();

        /**
         * Keys are the numeric ids from the Blocks array, including any AddBlocks high bits.
         * Values are namespaced names, so BlockMapper can treat them like the other formats. Ids
         * missing from this table get a synthetic unknown_ name in parse.
         */
        private static java.util.Map<Integer, String> buildLegacyIds() {
            java.util.Map<Integer, String> m = new java.util.HashMap<>();
            m.put(  0, "minecraft:air");
            m.put(  1, "minecraft:stone");
            m.put(  2, "minecraft:grass_block");
            m.put(  3, "minecraft:dirt");
            m.put(  4, "minecraft:cobblestone");
            m.put(  5, "minecraft:oak_planks");            // variant via Data
            m.put(  6, "minecraft:oak_sapling");
            m.put(  7, "minecraft:bedrock");
            m.put(  8, "minecraft:water");
            m.put(  9, "minecraft:water");                 // flowing
            m.put( 10, "minecraft:lava");
            m.put( 11, "minecraft:lava");                  // flowing
            m.put( 12, "minecraft:sand");
            m.put( 13, "minecraft:gravel");
            m.put( 14, "minecraft:gold_ore");
            m.put( 15, "minecraft:iron_ore");
            m.put( 16, "minecraft:coal_ore");
            m.put( 17, "minecraft:oak_log");
            m.put( 18, "minecraft:oak_leaves");
            m.put( 19, "minecraft:sponge");
            m.put( 20, "minecraft:glass");
            m.put( 21, "minecraft:lapis_ore");
            m.put( 22, "minecraft:lapis_block");
            m.put( 24, "minecraft:sandstone");
            m.put( 31, "minecraft:grass");
            m.put( 35, "minecraft:white_wool");            // color via Data nibble
            m.put( 37, "minecraft:dandelion");
            m.put( 38, "minecraft:poppy");
            m.put( 41, "minecraft:gold_block");
            m.put( 42, "minecraft:iron_block");
            // Carries a state suffix, so McState sees type=double and BlockMapper resolves it as a
            // full block without the _Half shape.
            m.put( 43, "minecraft:smooth_stone_slab[type=double]"); // variant via Data
            m.put( 44, "minecraft:stone_slab");            // variant via Data
            m.put( 45, "minecraft:bricks");
            m.put( 46, "minecraft:tnt");
            m.put( 47, "minecraft:bookshelf");
            m.put( 48, "minecraft:mossy_cobblestone");
            m.put( 49, "minecraft:obsidian");
            m.put( 50, "minecraft:torch");                 // facing via Data
            m.put( 53, "minecraft:oak_stairs");
            m.put( 54, "minecraft:chest");
            m.put( 56, "minecraft:diamond_ore");
            m.put( 57, "minecraft:diamond_block");
            m.put( 58, "minecraft:crafting_table");
            m.put( 60, "minecraft:farmland");
            m.put( 61, "minecraft:furnace");
            m.put( 64, "minecraft:oak_door");
            m.put( 65, "minecraft:ladder");
            m.put( 67, "minecraft:cobblestone_stairs");
            m.put( 73, "minecraft:redstone_ore");
            m.put( 78, "minecraft:snow");
            m.put( 79, "minecraft:ice");
            m.put( 80, "minecraft:snow_block");
            m.put( 81, "minecraft:cactus");
            m.put( 82, "minecraft:clay");
            m.put( 85, "minecraft:oak_fence");
            m.put( 86, "minecraft:pumpkin");
            m.put( 87, "minecraft:netherrack");
            m.put( 88, "minecraft:soul_sand");
            m.put( 89, "minecraft:glowstone");
            m.put( 91, "minecraft:jack_o_lantern");
            m.put( 98, "minecraft:stone_bricks");
            m.put( 99, "minecraft:brown_mushroom_block");
            m.put(100, "minecraft:red_mushroom_block");
            m.put(101, "minecraft:iron_bars");
            m.put(102, "minecraft:glass_pane");
            m.put(103, "minecraft:melon");
            m.put(108, "minecraft:brick_stairs");
            m.put(109, "minecraft:stone_brick_stairs");
            m.put(110, "minecraft:mycelium");
            m.put(112, "minecraft:nether_bricks");
            m.put(114, "minecraft:nether_brick_stairs");
            m.put(121, "minecraft:end_stone");
            m.put(123, "minecraft:redstone_lamp");
            m.put(133, "minecraft:emerald_block");
            m.put(134, "minecraft:spruce_stairs");
            m.put(135, "minecraft:birch_stairs");
            m.put(136, "minecraft:jungle_stairs");
            m.put(155, "minecraft:quartz_block");
            m.put(156, "minecraft:quartz_stairs");
            m.put(159, "minecraft:white_terracotta");      // color via Data
            m.put(162, "minecraft:acacia_log");
            m.put(163, "minecraft:acacia_stairs");
            m.put(164, "minecraft:dark_oak_stairs");
            m.put(165, "minecraft:slime_block");
            m.put(168, "minecraft:prismarine");            // variant via Data
            m.put(169, "minecraft:sea_lantern");
            m.put(172, "minecraft:terracotta");
            m.put(173, "minecraft:coal_block");
            m.put(174, "minecraft:packed_ice");
            m.put(179, "minecraft:red_sandstone");
            m.put(180, "minecraft:red_sandstone_stairs");
            return m;
        }

        /**
         * Cell i of the Blocks array becomes cell i of the result, so the stored order is taken to
         * be the same y, z, x order that indexOf uses.
         */
        static LoadedSchematic parse(Path p) throws IOException {
            Nbt.Tag root = Nbt.readFile(p);
            Map<String, Nbt.Tag> c = root.asCompound();

            int w = c.get("Width").asShort() & 0xFFFF;
            int h = c.get("Height").asShort() & 0xFFFF;
            int l = c.get("Length").asShort() & 0xFFFF;

            byte[] blocks = c.get("Blocks").asByteArray();

            // AddBlocks nibble array holds the upper bits of block IDs > 255.
            byte[] add = c.containsKey("AddBlocks") ? c.get("AddBlocks").asByteArray() : null;

            // The palette is built on the fly from distinct numeric ids, in order of first
            // appearance.
            int total = w * h * l;
            // Intern distinct numeric IDs directly into a palette, matching
            // what the modern parsers produce.
            java.util.Map<Integer, Integer> cache = new java.util.HashMap<>();
            java.util.List<String> palTmp = new java.util.ArrayList<>();
            int[] out = new int[total];

            // Stops at the shorter of the declared volume and the Blocks array. Cells beyond the
            // array keep index 0, which is the first id met, or out of palette range if no cell
            // was read.
            for (int i = 0; i < total && i < blocks.length; i++) {
                int id = blocks[i] & 0xFF;
                if (add != null) {
                    // Two cells share one AddBlocks byte: even cells take the low nibble and odd
                    // cells the high nibble, as bits 8 to 11 of the id. For example a Blocks byte
                    // 0x10 at cell 5 with AddBlocks[2] = 0x30 gives 0x10 | (3 << 8) = 784.
                    int nibIdx = i >>> 1;
                    if (nibIdx < add.length) {
                        int hi = (i & 1) == 0 ? (add[nibIdx] & 0x0F) : ((add[nibIdx] >> 4) & 0x0F);
                        id |= (hi << 8);
                    }
                }
                // cache maps a numeric id to its palette index, so each id is looked up in
                // LEGACY_IDS once and repeated cells cost one map lookup.
                Integer paletteIdx = cache.get(id);
                if (paletteIdx == null) {
                    String mcName = LEGACY_IDS.getOrDefault(id, "minecraft:unknown_" + id);
                    paletteIdx = palTmp.size();
                    palTmp.add(mcName);
                    cache.put(id, paletteIdx);
                }
                out[i] = paletteIdx;
            }
            return new LoadedSchematic(w, h, l, palTmp.toArray(new String[0]), out);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // MC blockstate normalization
    // Input: "minecraft:mushroom_stem[down=false,east=false,...]"
    // Output: base name ("minecraft:mushroom_stem") + state map ({down=false, east=false, ...})
    // ═════════════════════════════════════════════════════════════════════════
    static final class McState {
        final String base;
        final Map<String, String> props;

        McState(String base, Map<String, String> props) { this.base = base; this.props = props; }

        /**
         * Splits at the first '[' and the last ']'. Pairs without '=' or with '=' first are
         * dropped, and keys and values are trimmed. For example minecraft:oak_log[axis=x] gives
         * base minecraft:oak_log and props {axis=x}.
         */
        static McState parse(String mcName) {
            int lb = mcName.indexOf('[');
            // The shared immutable empty map is fine because props is only read after parsing.
            if (lb < 0) return new McState(mcName, Collections.emptyMap());
            String base = mcName.substring(0, lb);
            String propsStr = mcName.substring(lb + 1, mcName.lastIndexOf(']'));
            Map<String, String> props = new HashMap<>();
            if (!propsStr.isEmpty()) {
                for (String pair : propsStr.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) props.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            return new McState(base, props);
        }

        /** Base without the minecraft: prefix (for mapping lookups). */
        String shortName() {
            // Cuts after the first colon, so minecraft:stone becomes stone; a name without a
            // namespace is returned unchanged.
            int colon = base.indexOf(':');
            return colon >= 0 ? base.substring(colon + 1) : base;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Block mapper: MC string (with blockstate) → Hytale ID + 3-axis rotation.
    // ═════════════════════════════════════════════════════════════════════════
    static final class ResolvedBlock {
        /**
         * Built once per palette entry and shared by every cell that uses that entry. fragile
         * chooses the placement pass, and the three rotations are combined with the import yaw per
         * cell.
         */
        final String hytaleId;
        final Rotation pitch, yaw, roll;
        final boolean fragile;
        ResolvedBlock(String id, Rotation pitch, Rotation yaw, Rotation roll, boolean fragile) {
            this.hytaleId = id; this.pitch = pitch; this.yaw = yaw; this.roll = roll;
            this.fragile = fragile;
        }
    }

    /**
     * Classify a MC block as "fragile" = attached to a supporting block. The
     * importer uses this to split placement into two passes so supporters
     * always land before their dependants. Matches on the MC short name.
     */
    private static final String[] FRAGILE_SUFFIXES = {
        "_button", "_pressure_plate",
        "_sign", "_wall_sign", "_hanging_sign", "_wall_hanging_sign",
        "_torch",
        "_wall_torch",
        "_rail", "_sapling", "_bed",
        "_door", "_trapdoor", "_candle", "_candle_cake", "_banner", "_wall_banner",
        "_skull", "_wall_skull", "_head", "_wall_head",
        "_bush", "_carpet",
        "_fungus", "_roots"
    };
    // Exact short names of fragile blocks.
    private static final Set<String> FRAGILE_EXACT = new HashSet<>(Arrays.asList(
        "grass", "tall_grass", "fern", "large_fern", "short_grass", "short_dry_grass",
        "tall_dry_grass", "dead_bush", "firefly_bush", "bush",
        "seagrass", "tall_seagrass", "kelp", "kelp_plant", "vine",
        "weeping_vines", "weeping_vines_plant", "twisting_vines", "twisting_vines_plant",
        "cave_vines", "cave_vines_plant", "lily_pad", "redstone_wire", "comparator",
        "repeater", "observer", "lever", "tripwire", "tripwire_hook",
        "cobweb", "snow",
        "azalea", "flowering_azalea", "hanging_roots", "small_dripleaf", "big_dripleaf",
        "bamboo", "bamboo_sapling", "nether_wart", "chorus_plant", "chorus_flower",
        "spore_blossom", "glow_lichen",
        // crops
        "wheat", "carrots", "potatoes", "beetroots", "torchflower_crop",
        "pitcher_crop", "pitcher_plant",
        // plants
        "cactus", "sugar_cane", "sweet_berry_bush", "pointed_dripstone",
        // flowers
        "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip",
        "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower",
        "lily_of_the_valley", "wither_rose", "torchflower", "pink_petals",
        "sunflower", "lilac", "rose_bush", "peony",
        // nether flora
        "nether_sprouts",
        // fire
        "soul_fire", "torch", "soul_torch",
        // metal grates / mounted utility
        "ladder", "scaffolding", "end_rod", "lightning_rod", "chain", "iron_bars",
        "rail", "powered_rail", "detector_rail", "activator_rail",
        "carpet", "moss_carpet", "pale_moss_carpet"
    ));

    /**
     * Exact names are checked first, then each suffix. oak_wall_torch matches _torch and
     * stone_button matches _button, while plain torch has no leading underscore and so needs the
     * exact set.
     */
    private static boolean isFragileBlock(String shortName) {
        if (shortName == null) return false;
        if (FRAGILE_EXACT.contains(shortName)) return true;
        for (String suffix : FRAGILE_SUFFIXES) if (shortName.endsWith(suffix)) return true;
        return false;
    }

    // Hytale shape suffixes the mapper can produce.
    static final String[] VARIANT_SUFFIXES = {
            "_Stairs", "_Half", "_Fence", "_Fence_Gate", "_Wall"
    };

    /**
     * Resolution runs in this order: skip rules, then splitting off the shape suffix, a base
     * lookup in blockMapping with fallbacks, choice of a shaped Hytale id, and finally rotation
     * from RotationRules. A step that finds nothing returns null, and callers treat null as a cell
     * to leave untouched.
     */
    static final class BlockMapper {

        /** True if {@code id} is listed in the plugin's rotation registry
         *  (and contains no '/'). Used to validate mapping.json entries. */
        static boolean isValidBlockId(String id) {
            // Ids containing '/' are rejected even when they appear in the registry.
            if (id == null || id.isEmpty()) return false;
            if (id.contains("/"))                  return false;
            return hytaleRotation.containsKey(id);
        }

        /** MC blocks the importer intentionally does not place. */
        private static boolean isSkipped(String shortName) {
            // Suffixes are matched first, then exact names, then the potted_ prefix. A true result
            // makes resolve return null, so the placers also list these names in the
            // missing-blocks log, since they record every unresolved non-air name.
            if (shortName.endsWith("_banner") || shortName.endsWith("_wall_banner"))       return true;
            if (shortName.endsWith("_sign") || shortName.endsWith("_wall_sign") || shortName.endsWith("_hanging_sign")) return true;
            if (shortName.endsWith("_bed"))                                                return true;
            if (shortName.endsWith("_carpet"))                                             return true;
            if (shortName.endsWith("_shulker_box"))                                        return true;
            if (shortName.endsWith("_candle") || shortName.equals("candle"))               return true;
            // Utility / special blocks.
            switch (shortName) {
                case "crafting_table", "fletching_table", "cartography_table", "smithing_table",
                     "loom", "stonecutter", "grindstone", "lectern",
                     "note_block", "jukebox", "composter", "respawn_anchor",
                     "lantern", "soul_lantern", "lamp", "redstone_lamp",
                     "rail", "powered_rail", "detector_rail", "activator_rail",
                     "tripwire", "tripwire_hook",
                     "armor_stand", "item_frame", "glow_item_frame", "painting",
                     "flower_pot", "decorated_pot", "cake", "beacon",
                     "conduit", "end_portal", "end_portal_frame", "end_gateway",
                     "nether_portal", "dragon_egg", "bell", "anvil",
                     "chipped_anvil", "damaged_anvil", "cauldron",
                     "water_cauldron", "lava_cauldron", "powder_snow_cauldron",
                     "enchanting_table", "brewing_stand" ->
                    { return true; }
            }
            // Potted plants.
            if (shortName.startsWith("potted_"))                                            return true;
            return false;
        }

        static ResolvedBlock resolve(String mcName) {
            // The three air variants return null before any parsing or lookup.
            if (mcName.equals("minecraft:air") || mcName.equals("minecraft:cave_air")
                    || mcName.equals("minecraft:void_air")) return null;

            // Parsed once here; both the skip rules and the rotation rules read the same state
            // map.
            McState st = McState.parse(mcName);
            String shortName = st.shortName();

            // Hard-skip: decorative / intentionally-stripped MC blocks.
            if (isSkipped(shortName)) return null;
            // Only one half of two-block doors/beds is placed.
            if (shortName.endsWith("_door") && "upper".equals(st.props.get("half"))) return null;
            if (shortName.endsWith("_bed")  && "foot".equals(st.props.get("part"))) return null;

            // Split into base kind and shape suffix.
            String variant = null;
            // kind is the short name without its shape suffix. For example oak_stairs gives kind
            // oak with variant _Stairs. stone_slab[type=double] gives kind stone with no variant,
            // so a double slab maps to the unshaped block, while other slabs get _Half.
            String kind    = shortName;
            if      (shortName.endsWith("_stairs"))     { variant = "_Stairs";    kind = shortName.substring(0, shortName.length() - "_stairs".length());     }
            else if (shortName.endsWith("_slab"))       { variant = "double".equals(st.props.get("type")) ? null : "_Half"; kind = shortName.substring(0, shortName.length() - "_slab".length());       }
            else if (shortName.endsWith("_fence_gate")) { variant = "_Fence_Gate";kind = shortName.substring(0, shortName.length() - "_fence_gate".length()); }
            else if (shortName.endsWith("_fence"))      { variant = "_Fence";     kind = shortName.substring(0, shortName.length() - "_fence".length());      }
            else if (shortName.endsWith("_wall"))       { variant = "_Wall";      kind = shortName.substring(0, shortName.length() - "_wall".length());       }

            // Find the mapped Hytale base: try the kind, kind + "_planks",
            // kind + "s", then the full short name.
            String base = blockMapping.get(kind);
            // Each fallback runs only while no valid base has been found. If kind oak has no valid
            // mapping, oak_planks is tried; for brick_stairs, kind brick may fail and the plural
            // bricks is tried next.
            if (base == null || !isValidBlockId(base)) {
                String planks = blockMapping.get(kind + "_planks");
                if (planks != null && isValidBlockId(planks)) base = planks;
            }
            if (base == null || !isValidBlockId(base)) {
                String plural = blockMapping.get(kind + "s");
                if (plural != null && isValidBlockId(plural)) base = plural;
            }
            if (base == null || !isValidBlockId(base)) {
                // The full short name, such as oak_stairs itself, is the last resort; if it has no
                // valid mapping either, the block is unresolved.
                base = blockMapping.get(shortName);
                if (base == null || !isValidBlockId(base)) return null;
            }

            // Apply shape suffix. First try with a trailing _Planks / _Trunk
            // stripped, then fall back to appending directly.
            String hytaleId = base;
            // A base ending in _Planks or _Trunk loses that suffix before the shape is added. For
            // base A_Planks with variant _Stairs, A_Stairs is tried first, then A_Planks_Stairs.
            // If neither is a registry id, the unshaped base is placed.
            if (variant != null) {
                String strip = base;
                for (String suffix : new String[]{"_Planks", "_Trunk"}) {
                    if (strip.endsWith(suffix)) {
                        strip = strip.substring(0, strip.length() - suffix.length());
                        break;
                    }
                }
                String trySuffix = strip + variant;
                String tryAppend = base + variant;
                if      (isValidBlockId(trySuffix)) hytaleId = trySuffix;
                else if (isValidBlockId(tryAppend)) hytaleId = tryAppend;
                // else keep the base block.
            }
            if (!isValidBlockId(hytaleId)) return null;

            // The rotation kind comes from the final shaped id, not from the base, so a stair id
            // gets stair rotation even when its planks base has none. Fragility is judged on the
            // MC short name, not on the Hytale id.
            RotationRules.Triple rot = RotationRules.forState(st, hytaleRotation.get(hytaleId));
            return new ResolvedBlock(hytaleId, rot.pitch, rot.yaw, rot.roll, isFragileBlock(shortName));
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Rotation rules — from MC blockstate properties to (pitch, yaw, roll).
    //
    // Blocks with north/south/east/west connection properties get a yaw from
    // their connections. Otherwise the Hytale rotation kind from the registry
    // decides which properties (facing, axis, half, type) are used.
    // ═════════════════════════════════════════════════════════════════════════
    static final class RotationRules {
        /**
         * One immutable set of pitch, yaw and roll; RotationTuple.of takes them in the order yaw,
         * pitch, roll at the call sites.
         */
        static final class Triple {
            final Rotation pitch, yaw, roll;
            Triple(Rotation p, Rotation y, Rotation r) { pitch = p; yaw = y; roll = r; }
            static final Triple ZERO = new Triple(Rotation.None, Rotation.None, Rotation.None);
        }

        /**
         * Any other value, such as up or down, and null give None, so blocks facing vertically get
         * no yaw from this helper.
         */
        static Rotation yawForFacing(String facing) {
            if (facing == null) return Rotation.None;
            return switch (facing) {
                case "north" -> Rotation.OneEighty;
                case "south" -> Rotation.None;
                case "east"  -> Rotation.Ninety;
                case "west"  -> Rotation.TwoSeventy;
                default      -> Rotation.None;
            };
        }

        /** Convert an MC axis to a pitch/yaw/roll triple for pillars, logs, etc. */
        static Triple tripleForAxis(String axis) {
            // Horizontal axes come from pitching the upright block a quarter turn. x also adds a
            // quarter yaw, so the block lies along the other horizontal axis than z.
            if (axis == null) return Triple.ZERO;
            return switch (axis) {
                case "x" -> new Triple(Rotation.Ninety, Rotation.Ninety, Rotation.None);
                case "z" -> new Triple(Rotation.Ninety, Rotation.None,    Rotation.None);
                case "y" -> Triple.ZERO;
                default  -> Triple.ZERO;
            };
        }

        /**
         * Any value other than those three, for example true, low or tall, counts as a connection.
         */
        private static boolean isConnected(String v) {
            // null = property entirely absent (plain block, not a fence/wall)
            // "none" = wall block's explicit "no connection in this direction"
            // "false" = fence block's explicit "no connection in this direction"
            return v != null && !"false".equals(v) && !"none".equals(v);
        }

        /** MC fence / wall connection values → yaw, or null when there is no
         *  connection or the combination is mixed. */
        static Rotation yawFromConnections(McState st) {
            boolean n = isConnected(st.props.get("north"));
            boolean s = isConnected(st.props.get("south"));
            boolean e = isConnected(st.props.get("east"));
            boolean w = isConnected(st.props.get("west"));
            int total = (n?1:0)+(s?1:0)+(e?1:0)+(w?1:0);
            if (total == 0) return null;
            if (n && s && !e && !w) return Rotation.None;         // N-S
            if (e && w && !n && !s) return Rotation.Ninety;        // E-W
            // Single direction: MC south → None, north → OneEighty,
            //                   east → TwoSeventy, west → Ninety.
            if (n && !s && !e && !w) return Rotation.OneEighty;
            if (s && !n && !e && !w) return Rotation.None;
            if (e && !w && !n && !s) return Rotation.TwoSeventy;
            if (w && !e && !n && !s) return Rotation.Ninety;
            if (n || s) { if (!e && !w) return Rotation.None; }
            if (e || w) { if (!n && !s) return Rotation.Ninety; }
            return null;   // mixed axes
        }

        /** Input: MC state + the Hytale rotation kind from the registry. */
        static Triple forState(McState st, String hytaleKind) {
            // Blocks with connection properties (fences, walls, panes, ...)
            // rotate by their connections.
            boolean hasWallProps = st.props.containsKey("north")
                                || st.props.containsKey("south")
                                || st.props.containsKey("east")
                                || st.props.containsKey("west");
            // Any state with a north, south, east or west key takes this branch, whatever the
            // registry kind, even when every value is false or none. For example an oak_fence with
            // north=true and south=true gets yaw Ninety from axisFromConnections.
            if (hasWallProps) {
                return new Triple(Rotation.None, axisFromConnections(st), Rotation.None);
            }
            // Ids with no registry entry (null kind) and the two none kinds are placed with
            // identity rotation.
            if (hytaleKind == null || hytaleKind.equals("None") || hytaleKind.equals("<none>")) return Triple.ZERO;
            String facing = st.props.get("facing");
            String axis   = st.props.get("axis");
            String half   = st.props.get("half");
            String type   = st.props.get("type");

            // Trapdoors are handled before the kind switch, so their yaw is facing turned by 180°
            // whatever kind the registry gives, and half and open are not used.
            boolean isTrapdoor = st.shortName().endsWith("_trapdoor");
            if (isTrapdoor) {
                // Trapdoors: yaw from facing turned by 180°, no pitch.
                Rotation yaw = yawForFacing(facing).add(Rotation.OneEighty);
                return new Triple(Rotation.None, yaw, Rotation.None);
            }

            switch (hytaleKind) {
                // Yaw is facing plus a half turn, and a top half adds a second half turn. The two
                // cancel, so a top half keeps the plain facing yaw with pitch 180, while a bottom
                // half is turned a half turn from it with pitch None.
                case "UpDownNESW": {
                    // Yaw from facing turned by 180°; top halves are flipped
                    // with pitch 180 and turned back by another 180° of yaw.
                    Rotation yaw = yawForFacing(facing).add(Rotation.OneEighty);
                    if ("top".equals(half)) yaw = yaw.add(Rotation.OneEighty);
                    Rotation pitch = "top".equals(half) ? Rotation.OneEighty : Rotation.None;
                    return new Triple(pitch, yaw, Rotation.None);
                }

                // A NESW block without a facing property, for example one mapped from a block that
                // has none, is placed unrotated.
                case "NESW": {
                    // Cardinal facing, single yaw, no pitch.
                    if (facing != null) return new Triple(Rotation.None, yawForFacing(facing), Rotation.None);
                    return Triple.ZERO;
                }

                // A missing axis gives identity inside tripleForAxis; DoublePipe checks for it
                // explicitly and ends with the same result.
                case "Pipe": {
                    return tripleForAxis(axis);
                }

                case "DoublePipe": {
                    if (axis != null) return tripleForAxis(axis);
                    return Triple.ZERO;
                }

                // Slabs keep top or bottom in type, while stairs use half; type=double gives no
                // pitch.
                case "UpDown": {
                    // Top slabs are flipped with pitch 180.
                    Rotation pitch = "top".equals(type) ? Rotation.OneEighty : Rotation.None;
                    return new Triple(pitch, Rotation.None, Rotation.None);
                }

                // Only the axis matters here: facing east or west, or more east-west connections,
                // yield the same yaw as the opposite direction.
                case "Wall": {
                    // Facing or connections pick the wall's axis.
                    if (facing != null) return new Triple(Rotation.None, axisFromFacing(facing), Rotation.None);
                    return new Triple(Rotation.None, axisFromConnections(st), Rotation.None);
                }

                case "All":
                case "Debug":
                default: {
                    // Omnidirectional blocks — identity, no rotation.
                    return Triple.ZERO;
                }
            }
        }

        /** MC facing → axis yaw: north/south → None, east/west → Ninety. */
        static Rotation axisFromFacing(String facing) {
            if ("north".equals(facing) || "south".equals(facing)) return Rotation.None;
            if ("east".equals(facing)  || "west".equals(facing))  return Rotation.Ninety;
            return Rotation.None;
        }

        /** Axis yaw from MC connection values: more N/S connections → Ninety,
         *  otherwise None. */
        static Rotation axisFromConnections(McState st) {
            // Ties, including no connections and a corner with one N/S and one E/W side, give
            // None. For example east=low and west=low give ewCount 2 and None, while north=true
            // alone gives Ninety.
            boolean n = isConnected(st.props.get("north"));
            boolean s = isConnected(st.props.get("south"));
            boolean e = isConnected(st.props.get("east"));
            boolean w = isConnected(st.props.get("west"));
            int nsCount = (n?1:0)+(s?1:0);
            int ewCount = (e?1:0)+(w?1:0);
            if (nsCount > ewCount) return Rotation.Ninety;
            if (ewCount > nsCount) return Rotation.None;
            return Rotation.None;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Previous-block snapshot for /gsch undo
    // ═════════════════════════════════════════════════════════════════════════
    static final class Snapshot {
        /**
         * A label used in the undo messages of a streaming restore.
         */
        final String name;
        final int centerX, centerZ;  // bbox centre
        final int radius;             // chunk radius around the centre
        /**
         * One entry per cell where a write was attempted, in placement order: world x, y and z,
         * the previous block index, and its rotation index. Restore writes these back in the same
         * order.
         */
        final List<int[]> blocks;     // {x,y,z,prevBlockId,prevRotIdx}

        Snapshot(String name, int cx, int cz, int radius, List<int[]> blocks) {
            this.name = name; this.centerX = cx; this.centerZ = cz;
            this.radius = radius; this.blocks = blocks;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Rotation ↔ quarter-turn index helpers
    // ═════════════════════════════════════════════════════════════════════════
    static int rotIdx(Rotation r) {
        // Counts quarter turns from 0 to 3; any other value, null included, counts as 0.
        if (r == Rotation.Ninety)     return 1;
        if (r == Rotation.OneEighty)  return 2;
        if (r == Rotation.TwoSeventy) return 3;
        return 0;
    }
    /**
     * The inverse of rotIdx for 0 to 3. Other values, including negatives, give None, so callers
     * reduce sums modulo 4 first, as composeYaw does.
     */
    static Rotation idxRot(int i) {
        return switch (i) {
            case 1 -> Rotation.Ninety;
            case 2 -> Rotation.OneEighty;
            case 3 -> Rotation.TwoSeventy;
            default -> Rotation.None;
        };
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Streaming placer
    //
    // For large schematics the synchronous Placer.place/restore would block
    // the world thread for a long time. StreamingPlacer runs the same logic
    // over a scheduled executor, processing up to BATCH_SIZE cells per tick.
    // Per-tick work is wrapped in world.execute() so block mutations land on
    // the world thread. Each streamer walks through stages:
    //
    //   0=PLACE    -- fill blocks (2 passes: non-fragile then fragile)
    //   1=DECO     -- mark each placed block as deco
    //   2=UPDATE   -- performBlockUpdate for each placed block
    //   3=ROLLBACK -- revert each placed block (fired on cancel)
    //   4=RESTORE  -- revert a previous snapshot (fired from /gsch undo)
    //   5=DONE     -- done; self-unschedule
    //
    // The PLACE stage walks cursor 0..2*totalCells; the pass is
    // (cursor / totalCells) and cursor % totalCells picks the XYZ within it.
    // ─────────────────────────────────────────────────────────────────────────
    static final class StreamingPlacer {
        /**
         * tickBatch dispatches on these values. PLACE, DECO and UPDATE run in that order for an
         * import, ROLLBACK is entered only by a cancel, and RESTORE is the starting stage of an
         * undo.
         */
        static final int ST_PLACE    = 0;
        static final int ST_DECO     = 1;
        static final int ST_UPDATE   = 2;
        static final int ST_ROLLBACK = 3;
        static final int ST_RESTORE  = 4;
        static final int ST_DONE     = 5;

        /**
         * plugin, world, playerRef and ctx are fixed for the streamer's lifetime; replies go to
         * ctx and activeStreams is keyed by playerRef's UUID.
         */
        private final FenmenexSchematic plugin;
        private final World world;
        private final PlayerRef playerRef;
        private final CommandContext ctx;

        // Tuning knobs — sourced from plugins/FenmenexSchematic/config.json.
        // We snapshot the values in the constructor so an /gsch reload
        // mid-import doesn't change the rhythm of an in-flight placer.
        private final int BATCH_SIZE;
        /**
         * Captured from cfg when the streamer is built, like BATCH_SIZE, and also used as the
         * fixed rate in start.
         */
        private final int INTERVAL_MS;

        // Forward placement state (null when streamer was built from a snapshot).
        private final LoadedSchematic schem;
        /**
         * Set only in forward mode. In undo mode schem, origin and resolved are null, and stage
         * RESTORE keeps tickPlace from ever reading them.
         */
        private final Vector3i origin;
        private final Rotation worldYaw;
        private final ResolvedBlock[] resolved;
        private final List<String> missing;
        private final String fileLabel;
        private final int cellsPerPass;

        // Output of placement, seeded into the snapshot at finish.
        private final int centerX, centerZ, chunkRadius;
        /**
         * In forward mode this list grows as placeOne records previous blocks, and at the end it
         * becomes the undo Snapshot. In undo mode it is the snapshot's own list, read from start
         * to end.
         */
        private final List<int[]> snap;

        // State machine.
        private int stage;
        /**
         * Position within the current stage, reset to 0 at each stage change. It is a long because
         * PLACE counts up to twice the cell count.
         */
        private long cursor = 0;
        private int placed = 0, air = 0, failed = 0, marked = 0, updated = 0, reverted = 0;
        private int lastReportedQuarter = 0;
        /**
         * Written by the command thread in requestCancel and read on the world thread in
         * tickBatch; volatile makes the write visible there.
         */
        private volatile boolean cancelRequested = false;
        /**
         * Set while a batch is queued or running on the world thread. The scheduler skips its
         * ticks until it clears, so batches never overlap or pile up when the world thread is
         * slower than INTERVAL_MS.
         */
        private final AtomicBoolean inFlight = new AtomicBoolean(false);
        /**
         * Set in start and cancelled by cleanup or stopTask.
         */
        private ScheduledFuture<?> task;

        /** True while this streamer is restoring a snapshot (undo). */
        boolean isRestore() { return stage == ST_RESTORE; }

        // Forward place: snapshot is empty; fill as blocks land.
        StreamingPlacer(FenmenexSchematic plugin, World world, PlayerRef p, CommandContext ctx,
                        LoadedSchematic schem, Vector3i origin, Rotation yaw,
                        List<String> missing, String fileLabel) {
            // Batch settings come from the cfg in effect now; a /gsch reload during the import
            // does not change them.
            this.plugin = plugin; this.world = world; this.playerRef = p; this.ctx = ctx;
            this.BATCH_SIZE = cfg.batchSize; this.INTERVAL_MS = cfg.batchIntervalMs;
            this.schem = schem; this.origin = origin; this.worldYaw = yaw;
            this.missing = missing; this.fileLabel = fileLabel;
            this.cellsPerPass = schem.totalBlocks();
            this.snap = new ArrayList<>();
            this.stage = ST_PLACE;

            // Only two opposite corners are rotated; after a quarter turn they still span the
            // footprint. For width 10 and length 5 at yaw None with origin x 100, z 200, x runs
            // 100 to 109 and z 200 to 204, the centre is (104, 202), and the radius is max(5 / 16,
            // 2 / 16) + 1 + 1 = 2.
            int[] c0 = Placer.rotateXZ(0, 0, yaw);
            int[] c1 = Placer.rotateXZ(schem.width - 1, schem.length - 1, yaw);
            int minX = origin.x + Math.min(c0[0], c1[0]);
            int maxX = origin.x + Math.max(c0[0], c1[0]);
            int minZ = origin.z + Math.min(c0[1], c1[1]);
            int maxZ = origin.z + Math.max(c0[1], c1[1]);
            this.centerX = (minX + maxX) / 2;
            this.centerZ = (minZ + maxZ) / 2;
            this.chunkRadius = Math.max((maxX - centerX) / 16, (maxZ - centerZ) / 16)
                    + SNAPSHOT_RADIUS_PAD + 1;

            // Each palette entry is resolved once here, so per-cell work is an array lookup. Null
            // palette slots stay unresolved without being reported. Other unresolved names go to
            // missing unless they start with an air prefix, which also catches air names with a
            // state suffix.
            this.resolved = new ResolvedBlock[schem.palette.length];
            for (int i = 0; i < schem.palette.length; i++) {
                String raw = schem.palette[i];
                if (raw == null) continue;
                ResolvedBlock rb = BlockMapper.resolve(raw);
                resolved[i] = rb;
                if (rb == null && !raw.startsWith("minecraft:air") && !raw.startsWith("minecraft:cave_air")) {
                    missing.add(raw);
                }
            }
        }

        // Undo: snapshot is pre-filled; immediately start the restore.
        StreamingPlacer(FenmenexSchematic plugin, World world, PlayerRef p, CommandContext ctx,
                        Snapshot prev) {
            // Only the fields needed by tickRestore are filled; the counters start at zero and
            // cursor at the first snapshot entry.
            this.plugin = plugin; this.world = world; this.playerRef = p; this.ctx = ctx;
            this.BATCH_SIZE = cfg.batchSize; this.INTERVAL_MS = cfg.batchIntervalMs;
            this.schem = null; this.origin = null; this.worldYaw = Rotation.None;
            this.resolved = null; this.missing = null; this.fileLabel = prev.name;
            this.cellsPerPass = 0;
            // The list is shared with the Snapshot, not copied, and is only read during the
            // restore.
            this.snap = prev.blocks;
            this.centerX = prev.centerX; this.centerZ = prev.centerZ;
            this.chunkRadius = prev.radius;
            this.stage = ST_RESTORE;
        }

        /**
         * Fixed-rate ticks begin at once. Each tick only queues tickBatch with world.execute, so
         * every block change happens on the world thread while the executor thread does no world
         * work.
         */
        void start() {
            task = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
                try {
                    if (stage == ST_DONE) return;
                    // Skip this tick while the previous batch is still queued.
                    if (!inFlight.compareAndSet(false, true)) return;
                    world.execute(() -> {
                        // Exceptions from a batch are swallowed, and finally clears inFlight so
                        // the next tick can queue again. A batch that throws midway resumes from
                        // the cursor it reached.
                        try { tickBatch(); }
                        catch (Exception e) { }
                        finally { inFlight.set(false); }
                    });
                } catch (Exception e) {
                    // If world.execute itself throws, nothing was queued, so the slot is released
                    // here or the streamer would skip every later tick.
                    inFlight.set(false);
                }
            }, 0, INTERVAL_MS, TimeUnit.MILLISECONDS);
        }

        /**
         * Only sets a flag; the world thread acts on it at the start of its next batch.
         */
        void requestCancel() { cancelRequested = true; }

        /**
         * Called at plugin shutdown. Unlike cleanup, it leaves the activeStreams entry, which
         * shutdown clears itself.
         */
        void stopTask() {
            stage = ST_DONE;
            if (task != null) task.cancel(false);
        }

        /**
         * Send failures are ignored so a message can never interrupt a batch.
         */
        private void msg(String m) {
            try { ctx.sendMessage(Message.raw(m)); }
            catch (Exception e) { }
        }

        /**
         * Runs on the world thread, one batch per call; the stage handler moves the stage forward
         * when its cursor reaches the end.
         */
        private void tickBatch() {
            if (stage == ST_DONE) return;

            // A cancel during a restore just stops, leaving the blocks restored so far. A cancel
            // during PLACE, DECO or UPDATE switches to ROLLBACK, which walks snap from the start
            // and writes back each recorded previous block. A second cancel during rollback
            // changes nothing.
            if (cancelRequested) {
                cancelRequested = false;
                if (stage == ST_RESTORE) {
                    msg(String.format("Restore stopped at %,d of %,d blocks.", reverted, snap.size()));
                    cleanup();
                    return;
                }
                if (stage != ST_ROLLBACK) {
                    msg(String.format("Cancelling import: rolling back %,d placed blocks ...", snap.size()));
                    stage = ST_ROLLBACK;
                    cursor = 0;
                }
            }

            switch (stage) {
                case ST_PLACE    -> tickPlace();
                case ST_DECO     -> tickDeco();
                case ST_UPDATE   -> tickUpdate();
                case ST_ROLLBACK -> tickRestore(true);
                case ST_RESTORE  -> tickRestore(false);
                case ST_DONE     -> { /* ignore */ }
            }
        }

        /**
         * Covers both placement passes with one cursor; the pass is derived from the cursor, so
         * resuming after a batch boundary needs no extra state.
         */
        private void tickPlace() {
            long totalIters = 2L * cellsPerPass;
            int W = schem.width, L = schem.length;
            for (int i = 0; i < BATCH_SIZE && cursor < totalIters; i++) {
                // For a 4 × 2 × 3 schematic there are 24 cells per pass. Cursor 30 is pass 1
                // (fragile) with rem 6, so y = 6 / 12 = 0, inLayer = 6, z = 6 / 4 = 1 and x = 2.
                int pass = (int)(cursor / cellsPerPass);
                int rem  = (int)(cursor % cellsPerPass);
                // indexOf(x,y,z) = (y*L + z)*W + x  -- derive (x,y,z) by inverting.
                int y = rem / (L * W);
                int inLayer = rem % (L * W);
                int z = inLayer / W;
                int x = inLayer % W;
                boolean wantFragile = (pass == 1);
                // Cells of the other pass return CELL_SKIP and are not counted, but they still use
                // one of the BATCH_SIZE iterations. Air is counted only in the first pass, so
                // empty cells are not counted twice.
                int res = Placer.placeOne(plugin, world, schem, resolved, origin, worldYaw,
                                          x, y, z, wantFragile, snap);
                if      (res == Placer.CELL_PLACED)  placed++;
                else if (res == Placer.CELL_EMPTY)   { if (!wantFragile) air++; }
                else if (res == Placer.CELL_FAILED)  failed++;
                cursor++;
            }
            // Progress pings fire at each quarter boundary.
            int q = (int)((cursor * 4) / Math.max(1, totalIters));
            // q is cursor × 4 / total, so 10,000 of 40,000 iterations gives 1 and a 25% message.
            // Only a quarter higher than the last one reported is announced, and q = 4 at the end
            // is left to the finish message.
            if (q > lastReportedQuarter && q < 4) {
                lastReportedQuarter = q;
                msg(String.format("Importing %s: %d%% (%,d blocks placed)", fileLabel, q * 25, placed));
            }
            // Reaching the end of both passes moves on to DECO with the cursor reset; the snapshot
            // is complete at this point.
            if (cursor >= totalIters) {
                stage = ST_DECO;
                cursor = 0;
                msg(String.format("Importing %s: blocks placed, finalizing (physics + updates) ...", fileLabel));
            }
        }

        /**
         * Walks the snapshot, so every cell where a write was attempted is marked, including cells
         * whose write failed. A false result from markBlockAsDeco is simply not counted.
         */
        private void tickDeco() {
            // Twice the batch size per tick.
            int stop = BATCH_SIZE * 2;
            // Twice the batch size because marking does less work per cell than placing.
            for (int i = 0; i < stop && cursor < snap.size(); i++) {
                int[] e = snap.get((int) cursor);
                if (Placer.markBlockAsDeco(world, e[0], e[1], e[2])) marked++;
                cursor++;
            }
            if (cursor >= snap.size()) { stage = ST_UPDATE; cursor = 0; }
        }

        /**
         * Same walk as tickDeco. An exception for one cell is ignored so the rest still get their
         * update, and the end of the list finishes the import.
         */
        private void tickUpdate() {
            int stop = BATCH_SIZE * 2;
            for (int i = 0; i < stop && cursor < snap.size(); i++) {
                int[] e = snap.get((int) cursor);
                try { WorldAccess.performBlockUpdate(world, e[0], e[1], e[2]); updated++; }
                catch (Exception ignored) {}
                cursor++;
            }
            if (cursor >= snap.size()) finishImport();
        }

        /**
         * Shared by cancel rollback and undo. Entries are written back in the order they were
         * recorded, and reverted counts only successful writes.
         */
        private void tickRestore(boolean isRollback) {
            for (int i = 0; i < BATCH_SIZE && cursor < snap.size(); i++) {
                if (Placer.restoreOne(world, snap.get((int) cursor))) reverted++;
                cursor++;
            }
            // A rolled-back import ends here without storing a snapshot, so lastImport keeps
            // whatever the player had before this import.
            if (cursor >= snap.size()) {
                if (isRollback) {
                    msg(String.format("Cancelled: rolled back %,d blocks.", reverted));
                } else {
                    msg(String.format("Restored %,d blocks.", reverted));
                }
                cleanup();
            }
        }

        /**
         * Reached only after PLACE, DECO and UPDATE have all completed without a cancel.
         */
        private void finishImport() {
            msg("Placed " + placed + " blocks (" + air + " air, " + failed + " failed, "
                    + marked + " deco-marked, " + updated + " updates applied).");
            // Stored before cleanup removes this streamer from activeStreams, so an undo accepted
            // after that point finds the snapshot. It replaces any earlier snapshot for the
            // player.
            lastImport.put(playerRef.getUuid(),
                           new Snapshot("import", centerX, centerZ, chunkRadius, snap));
            if (missing != null && !missing.isEmpty()) {
                if (plugin != null) plugin.writeMissingLog(fileLabel, missing);
                msg("Warning: " + missing.size() + " MC blocks had no Hytale mapping -- placeholder used. See logs/.");
            }
            if (plugin != null) plugin.dumpFailedCounts(ctx);
            cleanup();
        }

        /**
         * Also used after cancel and restore. It stops the scheduled task and deregisters the
         * streamer.
         */
        private void cleanup() {
            stage = ST_DONE;
            if (task != null) task.cancel(false);
            // The two-argument remove deletes the entry only if it still maps to this streamer, so
            // it cannot drop another streamer registered for the same player.
            activeStreams.remove(playerRef.getUuid(), this);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // World placer: synchronous placement/restore plus the per-cell helpers
    // shared with StreamingPlacer.
    // ═════════════════════════════════════════════════════════════════════════
    static final class Placer {
        // Shared cell-processing return value. Keeps the synchronous Placer.place
        // and StreamingPlacer.tickPlace counting identically.
        static final int CELL_EMPTY  = 0;  // AIR/unmappable, no action
        /**
         * Returned when a cell belongs to the other pass; neither placer counts it.
         */
        static final int CELL_SKIP   = 1;  // wrong pass, not processed this iter
        static final int CELL_PLACED = 2;
        static final int CELL_FAILED = 3;

        /**
         * Mark a single block position as "deco" in its chunk section's
         * BlockPhysics. The chunk column and section are looked up by
         * reflection; any failure returns false.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        static boolean markBlockAsDeco(World world, int x, int y, int z) {
            // The chunk is only looked up, never loaded; a null chunk just leaves the block
            // unmarked.
            try {
                WorldChunk chunk =
                    WorldAccess.getChunkIfLoaded(world, ChunkUtil.indexChunk(
                        ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)));
                if (chunk == null) return false;

                Ref cRef = (Ref) chunk.getClass()
                    .getMethod("getReference").invoke(chunk);
                Store cStore = cRef.getStore();

                Class<?> ccClass = Class.forName("com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn");
                ComponentType ccType = (ComponentType)
                    ccClass.getMethod("getComponentType").invoke(null);
                Object chunkColumn = cStore.getComponent(cRef, ccType);
                if (chunkColumn == null) return false;

                // Sections are indexed by the chunk coordinate of y, just as x and z select the
                // chunk column.
                int sectionY = ChunkUtil.chunkCoordinate(y);
                Ref sRef = (Ref) ccClass.getMethod("getSection", int.class)
                    .invoke(chunkColumn, sectionY);
                if (sRef == null) return false;

                // The section reference and the world position together identify the block in the
                // column's store.
                BlockPhysics.markDeco(cStore, sRef, x, y, z);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /** Resolve one (x,y,z) cell against the world. Returns a CELL_* constant. */
        static int placeOne(FenmenexSchematic plugin, World world, LoadedSchematic schem,
                            ResolvedBlock[] resolved, Vector3i origin, Rotation yaw,
                            int x, int y, int z, boolean wantFragile, List<int[]> snap) {
            // Any exception in here, such as an out-of-range cell index, becomes CELL_FAILED
            // instead of aborting the whole import.
            try {
                int cellIdx = schem.blocks[schem.indexOf(x, y, z)];
                // Out-of-range indices, such as a varint larger than the palette or index 0 with
                // an empty palette, are treated like air.
                ResolvedBlock rb = (cellIdx >= 0 && cellIdx < resolved.length) ? resolved[cellIdx] : null;
                if (rb == null) return Placer.CELL_EMPTY;              // AIR / unmappable.
                // Returns before touching the world or snap, so each cell is recorded at most once
                // across the two passes.
                if (rb.fragile != wantFragile) return Placer.CELL_SKIP; // wrong pass.
                // Only x and z turn with the import yaw; y is added unchanged, so schematic layer
                // 0 sits at the player's block level.
                int[] offset = rotateXZ(x, z, yaw);
                int wx = origin.x + offset[0];
                int wy = origin.y + y;
                int wz = origin.z + offset[1];

                long chunkKey = ChunkUtil.indexChunkFromBlock(wx, wz);
                // When getNonTickingChunk gives null, the cell counts as failed and is not
                // recorded in snap, so undo and the deco and update passes skip it.
                if (WorldAccess.getNonTickingChunk(world, chunkKey) == null) return Placer.CELL_FAILED;

                int prevBlock, prevRot;
                try {
                    // If reading the old block throws, index 0 with rotation 0 is recorded, and
                    // undo writes that index back.
                    prevBlock = WorldAccess.getBlock(world, wx, wy, wz);
                    prevRot = WorldAccess.getRotationIndex(world, wx, wy, wz);
                } catch (Exception ignored) {
                    prevBlock = 0;
                    prevRot = 0;
                }
                // Recorded before the write, so a cell whose placement then fails is still in the
                // snapshot and is restored, marked and updated like the others.
                snap.add(new int[]{wx, wy, wz, prevBlock, prevRot});

                Rotation finalPitch = rb.pitch;
                // Yaws add as quarter turns modulo 4: a block yaw of Ninety with an import yaw of
                // OneEighty gives (1 + 2) % 4 = 3, which is TwoSeventy.
                Rotation finalYaw   = composeYaw(rb.yaw, yaw);
                Rotation finalRoll  = rb.roll;

                boolean placed = false;
                try {
                    // RotationTuple.of takes yaw first, then pitch and roll, and its packed index
                    // is what the world stores per block.
                    placed = setBlockRotated(world, wx, wy, wz, rb.hytaleId,
                        RotationTuple.of(finalYaw, finalPitch, finalRoll).index());
                } catch (Exception ignored) {}
                // Falls back to placing the id without rotation when the rotated write returns
                // false or throws.
                if (!placed) {
                    try { placed = WorldAccess.setBlock(world, wx, wy, wz, rb.hytaleId); }
                    catch (Exception e) { placed = false; }
                }
                if (placed) return Placer.CELL_PLACED;

                // A failure is tallied by Hytale id only when both writes failed; dumpFailedCounts
                // reports the tally later.
                if (plugin != null) plugin.trackFailed(rb.hytaleId);
                return Placer.CELL_FAILED;
            } catch (Exception e) {
                return Placer.CELL_FAILED;
            }
        }

        /** Revert one snapshot entry. Returns true on success. */
        static boolean restoreOne(World world, int[] e) {
            // The entry layout matches what placeOne records: world position, then previous block
            // index and rotation index.
            int wx = e[0], wy = e[1], wz = e[2], prevBlock = e[3], prevRot = e[4];
            long chunkKey = ChunkUtil.indexChunkFromBlock(wx, wz);
            if (WorldAccess.getNonTickingChunk(world, chunkKey) == null) return false;
            try {
                // Writes the recorded block index with its asset and rotation. If that throws, the
                // write is retried with the index alone, which drops the rotation.
                return WorldAccess.setBlock(world, wx, wy, wz, prevBlock,
                                     BlockType.getAssetMap().getAsset(prevBlock), prevRot, 0, 0);
            } catch (Exception e1) {
                try { return WorldAccess.setBlock(world, wx, wy, wz, prevBlock);
                } catch (Exception e2) { return false; }
            }
        }

        /**
         * Used for a block's own yaw plus the import yaw; pitch and roll are not composed.
         */
        static Rotation composeYaw(Rotation base, Rotation addYaw) {
            int total = (rotIdx(base) + rotIdx(addYaw)) % 4;
            return idxRot(total);
        }

        /**
         * A quarter turn of an (x, z) offset around the origin. Index 1 maps (3, 1) to (1, -3),
         * index 2 to (-3, -1), and index 3 to (-1, 3). Applying index 1 four times returns the
         * input.
         */
        static int[] rotateXZ(int x, int z, Rotation yaw) {
            return switch (rotIdx(yaw)) {
                case 1 -> new int[]{  z, -x };
                case 2 -> new int[]{ -x, -z };
                case 3 -> new int[]{ -z, x };
                default -> new int[]{ x, z };
            };
        }

        /** Synchronous placement, used for imports at or below batchThreshold.
         *  Pass 1 places non-fragile blocks, pass 2 fragile ones; then every
         *  placed block is deco-marked and gets a block update. */
        static Snapshot place(FenmenexSchematic plugin, World world, LoadedSchematic schem,
                              Vector3i origin, Rotation worldYaw, List<String> missing,
                              CommandContext ctx) {
            // Does in one call what StreamingPlacer spreads over ticks: the same bounding box,
            // palette resolution, two passes over y, z and x, then deco and update passes over
            // snap. It runs on the calling thread, which handleImport makes the world thread.
            final int total = schem.totalBlocks();
            final int W = schem.width, L = schem.length;

            // Bbox centre and chunk radius for the snapshot.
            int[] c0 = Placer.rotateXZ(0, 0, worldYaw);
            int[] c1 = Placer.rotateXZ(W - 1, L - 1, worldYaw);
            int minX = origin.x + Math.min(c0[0], c1[0]);
            int maxX = origin.x + Math.max(c0[0], c1[0]);
            int minZ = origin.z + Math.min(c0[1], c1[1]);
            int maxZ = origin.z + Math.max(c0[1], c1[1]);
            int centerX = (minX + maxX) / 2;
            int centerZ = (minZ + maxZ) / 2;
            int radius = Math.max((maxX - centerX) / 16, (maxZ - centerZ) / 16)
                    + SNAPSHOT_RADIUS_PAD + 1;

            // As in the streaming constructor, each palette entry is resolved once, and unresolved
            // non-air names go to missing.
            ResolvedBlock[] resolved = new ResolvedBlock[schem.palette.length];
            for (int i = 0; i < schem.palette.length; i++) {
                String raw = schem.palette[i];
                if (raw == null) continue;
                ResolvedBlock rb = BlockMapper.resolve(raw);
                resolved[i] = rb;
                if (rb == null && !raw.startsWith("minecraft:air")
                               && !raw.startsWith("minecraft:cave_air")) {
                    missing.add(raw);
                }
            }

            List<int[]> snap = new ArrayList<>();
            int placed = 0, air = 0, failed = 0, marked = 0, updated = 0;

            // Fragile blocks come in the second pass, after every non-fragile block of the whole
            // schematic, not just their own layer.
            for (int pass = 0; pass < 2; pass++) {
                boolean wantFragile = (pass == 1);
                for (int y = 0; y < schem.height; y++) {
                    for (int z = 0; z < L; z++) {
                        for (int x = 0; x < W; x++) {
                            // Loop order y, z, x matches indexOf and the cursor order in
                            // tickPlace, so both placers write cells in the same order.
                            int r = placeOne(plugin, world, schem, resolved, origin, worldYaw,
                                             x, y, z, wantFragile, snap);
                            if (r == Placer.CELL_EMPTY)       { if (!wantFragile) air++; }
                            else if (r == Placer.CELL_PLACED) placed++;
                            else if (r == Placer.CELL_FAILED) failed++;
                        }
                    }
                }
            }

            // Mark every placed block as deco.
            for (int[] e : snap) {
                // Marking starts only after both passes, so no later write in this import can
                // reset a marked cell.
                if (Placer.markBlockAsDeco(world, e[0], e[1], e[2])) marked++;
            }

            // Fire performBlockUpdate for every placed block.
            for (int[] e : snap) {
                // An exception for one cell is ignored so the remaining cells still get their
                // update.
                try {
                    WorldAccess.performBlockUpdate(world, e[0], e[1], e[2]);
                    updated++;
                } catch (Exception ignored) {}
            }

            if (ctx != null) ctx.sendMessage(Message.raw(
                "Placed " + placed + " blocks (" + air + " air, " + failed + " failed, "
              + marked + " deco-marked, " + updated + " updates applied)."));
            if (plugin != null) plugin.dumpFailedCounts(ctx);
            // The list returned is the same one that was filled during placement.
            return new Snapshot("import", centerX, centerZ, radius, snap);
        }

        /** Reverts the blocks recorded in {@code snapshot} by writing their previous id + rotation. */
        static void restore(FenmenexSchematic plugin, World world, Snapshot snapshot,
                            CommandContext ctx) {
            // Restores in recorded order within one call on the caller's thread; the count
            // includes only successful writes.
            int restored = 0;
            for (int[] e : snapshot.blocks) {
                if (Placer.restoreOne(world, e)) restored++;
            }
            if (ctx != null) {
                ctx.sendMessage(Message.raw("Restored " + restored + " blocks."));
            }
        }
    }

    /** Per-Hytale-id failure tally so the user sees which mapping rows to fix.
     *  Reported via dumpFailedCounts at import completion. */
    final java.util.Map<String, Integer> failedCounts = new ConcurrentHashMap<>();

    /**
     * merge starts a new id at 1 and adds 1 for each later failure, atomically in a
     * ConcurrentHashMap.
     */
    void trackFailed(String hytaleId) {
        failedCounts.merge(hytaleId, 1, Integer::sum);
    }

    /**
     * Sorts by count, highest first, and shows at most ten rows; nothing is sent when there were
     * no failures.
     */
    void dumpFailedCounts(CommandContext ctx) {
        if (failedCounts.isEmpty()) return;
        List<java.util.Map.Entry<String, Integer>> sorted = new ArrayList<>(failedCounts.entrySet());
        sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        if (ctx != null) {
            ctx.sendMessage(Message.raw("Failed placements by Hytale block id (top 10):"));
            int shown = 0;
            for (java.util.Map.Entry<String, Integer> e : sorted) {
                if (shown++ >= 10) break;
                ctx.sendMessage(Message.raw("  " + e.getValue() + "x " + e.getKey()));
            }
        }
        // The tally is emptied even when ctx is null, so each report starts from zero.
        failedCounts.clear();
    }

    /**
     * Write errors are ignored, so a failed log write does not affect the import result.
     */
    void writeMissingLog(String name, List<String> missing) {
        try {
            long now = System.currentTimeMillis();
            // Dots in the label become underscores and the current epoch milliseconds are
            // appended, so castle.schem gives a name like missing_castle_schem_ followed by the
            // millis and .txt.
            Path out = logsDir.resolve("missing_" + name.replace('.', '_') + "_" + now + ".txt");
            // TreeSet sorts the names and removes duplicates before they are written.
            Set<String> unique = new TreeSet<>(missing);
            StringBuilder sb = new StringBuilder();
            sb.append("Missing MC blocks for ").append(name).append("\n");
            for (String m : unique) sb.append(m).append('\n');
            Files.write(out, sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { /* best-effort */ }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Place a block by string id with a packed rotation index. Returns false
    // if the id is unknown or the placement fails.
    // ═════════════════════════════════════════════════════════════════════════
    static boolean setBlockRotated(World world, int x, int y, int z, String stringId, int rotationIndex) {
        // Looks up both the asset and its numeric index by string id; an unknown id returns false
        // so callers can fall back to the id-only setter.
        BlockType bt = BlockType.getAssetMap().getAsset(stringId);
        if (bt == null) return false;
        int idx = BlockType.getAssetMap().getIndex(stringId);
        // Integer.MIN_VALUE from getIndex is treated as "not found".
        if (idx == Integer.MIN_VALUE) return false;
        return WorldAccess.setBlock(world, x, y, z, idx, bt, rotationIndex, 0, 0);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Command
    // ═════════════════════════════════════════════════════════════════════════
    static final class GschCommand extends AbstractPlayerCommand {
        /**
         * One instance is registered at setup; every subcommand runs through execute.
         */
        private final FenmenexSchematic plugin;
        private final RequiredArg<String> argsArg;

        GschCommand(FenmenexSchematic plugin) {
            super("gsch", "Schematic importer (OP). Usage: list|info|import|undo|cancel|test|reload");
            this.plugin = plugin;
            // A single greedy string argument takes everything after /gsch, and execute splits it
            // into subcommand and arguments itself.
            this.argsArg = withRequiredArg("args",
                    "subcommand + arguments", ArgTypes.GREEDY_STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // Checked before any parsing, so non-operators get the same reply whatever they typed.
            if (!isOp(playerRef)) {
                context.sendMessage(Message.raw("This command is OP-only."));
                return;
            }
            String raw = argsArg.get(context);
            if (raw == null) raw = "";
            raw = raw.trim();
            if (raw.isEmpty()) { help(context); return; }

            // Splits into at most three parts: the subcommand, arg1, and arg2 holding all
            // remaining text including any spaces. The subcommand is lower-cased; the arguments
            // keep their case.
            String[] parts = raw.split("\\s+", 3);
            String sub = parts[0].toLowerCase();
            String arg1 = parts.length > 1 ? parts[1] : null;
            String arg2 = parts.length > 2 ? parts[2] : null;

            switch (sub) {
                case "list"        -> handleList(context);
                case "info"        -> handleInfo(context, arg1);
                case "import"      -> handleImport(context, store, ref, playerRef, world, arg1, arg2);
                case "undo"        -> handleUndo(context, world, playerRef);
                case "cancel"      -> handleCancel(context, playerRef);
                case "test"        -> handleTest(context, store, ref, playerRef, world);
                case "read"        -> handleRead(context, store, ref, playerRef, world);
                case "calibrate"   -> handleCalibrate(context, store, ref, playerRef, world);
                case "teststairs"  -> handleTestStairs(context, store, ref, playerRef, world);
                // The mapping is reloaded before the config; the rotation registry is not
                // reloaded. Streamers already running keep their resolved palette and batch
                // settings.
                case "reload"      -> {
                    plugin.reloadMapping();
                    cfg = SchemConfig.load();
                    context.sendMessage(Message.raw("Mapping ("
                        + blockMapping.size() + " entries) + config reloaded (maxBlocks="
                        + cfg.maxBlocks + ")."));
                }
                default            -> help(context);
            }
        }

        /** Read back the block at/near the player's feet — id + stored rotation. */
        private void handleRead(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                PlayerRef p, World world) {
            // The player's position is floored to block coordinates on the command thread, before
            // any world access.
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            Vector3d pos = t.getPosition();
            int bx = (int) Math.floor(pos.x);
            int by = (int) Math.floor(pos.y);
            int bz = (int) Math.floor(pos.z);

            // Offsets are tried in this order and the first one holding a block other than Empty
            // is reported, so the player's own cell wins over the one below.
            int[][] scan = {
                {0, 0, 0},  {0, -1, 0}, {1, 0, 0},  {-1, 0, 0},
                {0, 0, 1},  {0, 0, -1}, {1, -1, 0}, {-1, -1, 0},
                {0, -1, 1}, {0, -1, -1},{0, 1, 0}
            };

            // World reads run in a world task; the reply is sent from there.
            world.execute(() -> {
                for (int[] off : scan) {
                    int x = bx + off[0], y = by + off[1], z = bz + off[2];
                    long ck = ChunkUtil.indexChunkFromBlock(x, z);
                    if (WorldAccess.getNonTickingChunk(world, ck) == null) continue;
                    int bid = WorldAccess.getBlock(world, x, y, z);
                    BlockType bt = BlockType.getAssetMap().getAsset(bid);
                    if (bt == null) continue;
                    String sid = bt.getId();
                    if (sid == null || sid.isEmpty() || sid.equals("Empty")) continue;
                    int ri = WorldAccess.getRotationIndex(world, x, y, z);
                    ctx.sendMessage(Message.raw("Block at (" + x + "," + y + "," + z + ")"));
                    ctx.sendMessage(Message.raw("  id     = " + sid));
                    ctx.sendMessage(Message.raw("  rotIdx = " + ri));
                    try {
                        RotationTuple tuple = RotationTuple.get(
                            WorldAccess.getRotationIndex(world, x, y, z));
                        ctx.sendMessage(Message.raw("  yaw    = " + tuple.yaw()));
                        ctx.sendMessage(Message.raw("  pitch  = " + tuple.pitch()));
                        ctx.sendMessage(Message.raw("  roll   = " + tuple.roll()));
                    } catch (Throwable e) {
                        ctx.sendMessage(Message.raw("  (rotation decode failed: " + e.getClass().getSimpleName() + ")"));
                    }
                    // Stops after the first block found, so only one block is reported.
                    return;
                }
                ctx.sendMessage(Message.raw("No block found near your position. Stand ON a placed block and try again."));
            });
        }

        /** Place a resolved stone stair for every facing × half combination,
         *  plus colour markers, so the importer's stair rotation can be
         *  checked by eye. */
        private void handleTestStairs(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                      PlayerRef p, World world) {
            // Builds MC stair states and runs them through BlockMapper, so the mapping and the
            // stair rotation rules are both tested as an import would use them.
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            Vector3d pos = t.getPosition();
            int cx = (int) Math.floor(pos.x);
            int cy = (int) Math.floor(pos.y);
            int cz = (int) Math.floor(pos.z);

            String[] facings   = { "south", "east", "north", "west" };
            String[] halves = { "bottom", "top" };

            world.execute(() -> {
                // Colour markers 5 blocks out: {dx, dz, wool index}
                int[][] wp = {
                    {  5,  0, 0 },
                    { -5,  0, 1 },
                    {  0,  5, 2 },
                    {  0, -5, 3 },
                };
                String[] wools = {"Cloth_Block_Wool_Red", "Cloth_Block_Wool_Green",
                                  "Cloth_Block_Wool_Blue", "Cloth_Block_Wool_Yellow"};
                for (int[] markerPos : wp) {
                    int mx = cx + markerPos[0];
                    int mz = cz + markerPos[1];
                    if (WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(mx, mz)) != null) {
                        WorldAccess.setBlock(world, mx, cy, mz, wools[markerPos[2]]);
                    }
                }

                ctx.sendMessage(Message.raw("=== Stair test: importer-style placement ==="));
                ctx.sendMessage(Message.raw("Markers: RED=East, GREEN=West, BLUE=South, YELLOW=North"));
                ctx.sendMessage(Message.raw("Layout: rows = half (bottom/top), cols = facing (S/E/N/W)"));

                int y = cy;
                // The bottom row is at cz - 3 and the top row at cz - 5, since each row steps two
                // blocks further to -z.
                int zBase = cz - 3;
                // One row per half, each with 4 facings.
                for (int row = 0; row < halves.length; row++) {
                    String half = halves[row];
                    int z = zBase - (row * 2);
                    for (int col = 0; col < facings.length; col++) {
                        String facing = facings[col];
                        int x = cx + (col - 2) * 2;   // x = cx-4, cx-2, cx, cx+2
                        String mcName =
                            "minecraft:stone_stairs[facing=" + facing + ",half=" + half
                            + ",shape=straight,waterlogged=false]";
                        // A null result, for example when stone_stairs has no valid mapping, skips
                        // that cell with no message.
                        ResolvedBlock rb = BlockMapper.resolve(mcName);
                        if (rb == null) continue;
                        long ck = ChunkUtil.indexChunkFromBlock(x, z);
                        if (WorldAccess.getNonTickingChunk(world, ck) == null) continue;
                        // Placed without the import yaw, so what is seen is the block's own
                        // rotation from RotationRules.
                        RotationTuple tuple = RotationTuple.of(rb.yaw, rb.pitch, rb.roll);
                        if (!setBlockRotated(world, x, y, z, rb.hytaleId, tuple.index())) {
                            WorldAccess.setBlock(world, x, y, z, rb.hytaleId);
                        }
                        ctx.sendMessage(Message.raw("  ("
                            + x + "," + y + "," + z + ") half=" + half
                            + " facing=" + facing
                            + " -> yaw=" + rb.yaw + " pitch=" + rb.pitch));
                    }
                }
                ctx.sendMessage(Message.raw("For each: tell me which colour the cut-out points toward."));
            });
        }

        /** Place rows of reference blocks, each at yaw 0/90/180/270 and at
         *  pitch 180 and 90, plus colour markers on ±X and ±Z. */
        private void handleCalibrate(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                     PlayerRef p, World world) {
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            Vector3d pos = t.getPosition();
            int cx = (int) Math.floor(pos.x);
            int cy = (int) Math.floor(pos.y);
            int cz = (int) Math.floor(pos.z);

            // Places raw Hytale ids with fixed rotations, bypassing BlockMapper, so stored
            // rotations can be compared with the resolved ones.
            world.execute(() -> {
                // Colour markers 5 blocks out: {dx, dy, dz, wool index}
                int[][] wp = {
                    { 5, 0, 0, 0 },  // +X east   → red
                    { -5, 0, 0, 1 }, // -X west   → green
                    { 0, 0, 5, 2 },  // +Z south  → blue
                    { 0, 0, -5, 3 }, // -Z north  → yellow
                };
                String[] probeWools = {
                    "Cloth_Block_Wool_Red",     "Cloth_Block_Wool_Green",
                    "Cloth_Block_Wool_Blue",    "Cloth_Block_Wool_Yellow"
                };
                for (int[] w : wp) {
                    int mx = cx + w[0], my = cy, mz = cz + w[2];
                    if (WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(mx, mz)) != null)
                        WorldAccess.setBlock(world, mx, my, mz, probeWools[w[3]]);
                }

                Rotation[] yaws = { Rotation.None, Rotation.Ninety, Rotation.OneEighty, Rotation.TwoSeventy };
                String[] labels = { "y0", "y90", "y180", "y270" };
                // Each row holds a z offset from the player, the Hytale id placed, and the label
                // sent back.
                Object[][] rows = {
                    { -2, "Rock_Stone_Stairs", "Stair (UpDownNESW)" },
                    { -4, "Furniture_Ancient_Chest_Small", "Chest (NESW)" },
                    { -6, "Bench_Furnace", "Furnace (NESW)" },
                    { -8, "Furniture_Ancient_Door", "Door (NESW)" },
                    { -10, "Furniture_Ancient_Window", "Window (Wall)" },
                    { -12, "Rock_Stone_Cobble_Wall", "StoneWall (Wall)" },
                    { -14, "Wood_Goldenwood_Fence", "Fence" },
                    { -16, "Wood_Oak_Trunk", "Log (Pipe)" },
                    { -18, "Wood_Goldenwood_Planks_Half", "Slab (UpDown)" }
                };

                ctx.sendMessage(Message.raw("=== Calibration rows ==="));
                ctx.sendMessage(Message.raw("Markers: RED=East, GREEN=West, BLUE=South, YELLOW=North"));
                ctx.sendMessage(Message.raw("Each row X offsets: -4,-2,0,+2,+4,+6 = y0 y90 y180 y270 p180 p90"));

                for (Object[] row : rows) {
                    int dz = (int) row[0];
                    String id = (String) row[1];
                    String label = (String) row[2];
                    int z = cz + dz;
                    // 4 yaw columns at x=cx-4, cx-2, cx, cx+2
                    for (int col = 0; col < 4; col++) {
                        int colX = cx + (col - 2) * 2;
                        // Yaw varies per column while pitch and roll stay None.
                        RotationTuple tuple = RotationTuple.of(yaws[col], Rotation.None, Rotation.None);
                        if (WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(colX, z)) != null) {
                            if (!setBlockRotated(world, colX, cy, z, id, tuple.index()))
                                WorldAccess.setBlock(world, colX, cy, z, id);
                        }
                    }
                    // Pitched variants at cx+4 (pitch 180) and cx+6 (pitch 90)
                    int colX = cx + 4;
                    // The two pitched columns use yaw None, so they show pitch on its own.
                    RotationTuple tP180 = RotationTuple.of(Rotation.None, Rotation.OneEighty, Rotation.None);
                    if (WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(colX, z)) != null) {
                        if (!setBlockRotated(world, colX, cy, z, id, tP180.index()))
                            WorldAccess.setBlock(world, colX, cy, z, id);
                    }
                    colX = cx + 6;
                    RotationTuple tP90 = RotationTuple.of(Rotation.None, Rotation.Ninety, Rotation.None);
                    if (WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(colX, z)) != null) {
                        if (!setBlockRotated(world, colX, cy, z, id, tP90.index()))
                            WorldAccess.setBlock(world, colX, cy, z, id);
                    }
                    ctx.sendMessage(Message.raw("  z=" + z + ": " + label));
                }
                ctx.sendMessage(Message.raw("For each row: which colour does each block's front/step/opening/axis point toward?"));
                ctx.sendMessage(Message.raw("Use '/gsch read' on any block to read its stored rotation."));
            });
        }

        /**
         * Only sends text; no world access.
         */
        private void help(CommandContext ctx) {
            ctx.sendMessage(Message.raw("=== FenmenexSchematic ==="));
            ctx.sendMessage(Message.raw("/gsch list             -- list files in imports/"));
            ctx.sendMessage(Message.raw("/gsch info < file>      -- show size/format"));
            ctx.sendMessage(Message.raw("/gsch import < file> [N|E|S|W] -- place schematic in front of you"));
            ctx.sendMessage(Message.raw("/gsch undo             -- revert last import"));
            ctx.sendMessage(Message.raw("/gsch cancel           -- abort a streaming import (rolls back)"));
            ctx.sendMessage(Message.raw("/gsch test             -- place 4 test stairs (for rotation verify)"));
            ctx.sendMessage(Message.raw("/gsch calibrate        -- place ref blocks of each rotation type"));
            ctx.sendMessage(Message.raw("/gsch read             -- read back id+rotation of the block under/near you"));
            ctx.sendMessage(Message.raw("/gsch reload           -- reload mapping.json"));
        }

        /**
         * Lists regular files with the three known extensions, case-insensitively. Sizes are
         * truncated to whole kB, so files under 1024 bytes show 0 kB.
         */
        private void handleList(CommandContext ctx) {
            try {
                int count = 0;
                try (DirectoryStream<Path> s = Files.newDirectoryStream(importsDir)) {
                    for (Path p : s) {
                        if (Files.isRegularFile(p)) {
                            String n = p.getFileName().toString().toLowerCase();
                            if (n.endsWith(".schem") || n.endsWith(".litematic") || n.endsWith(".schematic")) {
                                long kb = Files.size(p) / 1024;
                                ctx.sendMessage(Message.raw(p.getFileName() + "  (" + kb + " kB)"));
                                count++;
                            }
                        }
                    }
                }
                if (count == 0) ctx.sendMessage(Message.raw("No schematics in " + importsDir));
            } catch (IOException e) {
                ctx.sendMessage(Message.raw("List failed: " + e));
            }
        }

        /**
         * Tries the name as given, then with each extension appended in turn, so house finds
         * house.schem before house.litematic. null means no candidate exists.
         */
        private Path resolveImport(String fileArg) {
            if (fileArg == null) return null;
            Path p = importsDir.resolve(fileArg);
            if (Files.exists(p)) return p;
            for (String ext : new String[]{".schem", ".litematic", ".schematic"}) {
                Path c = importsDir.resolve(fileArg + ext);
                if (Files.exists(c)) return c;
            }
            return null;
        }

        /**
         * The format is chosen by extension only, case-insensitively; the contents are not
         * sniffed.
         */
        private LoadedSchematic load(Path p) throws IOException {
            String n = p.getFileName().toString().toLowerCase();
            if (n.endsWith(".schem"))      return SchemFormat.parse(p);
            if (n.endsWith(".litematic"))  return LitematicFormat.parse(p);
            if (n.endsWith(".schematic"))  return LegacySchematicFormat.parse(p);
            throw new IOException("unknown schematic format: " + p);
        }

        /**
         * Parses the whole file on the command thread only to report its size and palette.
         */
        private void handleInfo(CommandContext ctx, String fileArg) {
            Path p = resolveImport(fileArg);
            if (p == null) { ctx.sendMessage(Message.raw("File not found: " + fileArg)); return; }
            try {
                LoadedSchematic s = load(p);
                // Counts cells whose palette string does not start with minecraft:air; null
                // entries and out-of-range indices are skipped.
                long filled = 0;
                for (int b : s.blocks) {
                    String nm = (b >= 0 && b < s.palette.length) ? s.palette[b] : null;
                    if (nm == null || nm.startsWith("minecraft:air")) continue;
                    filled++;
                }
                ctx.sendMessage(Message.raw(p.getFileName().toString()));
                ctx.sendMessage(Message.raw("  Size: " + s.width + " x " + s.height + " x " + s.length
                        + " (" + s.totalBlocks() + " cells, " + filled + " non-air)"));
                ctx.sendMessage(Message.raw("  Palette: " + s.palette.length + " unique MC blocks"));
            } catch (IOException e) {
                ctx.sendMessage(Message.raw("Failed to read: " + e));
            }
        }

        private void handleImport(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                  PlayerRef playerRef, World world, String fileArg, String yawArg) {
            Path p = resolveImport(fileArg);
            if (p == null) { ctx.sendMessage(Message.raw("File not found: " + fileArg)); return; }
            Rotation worldYaw = Rotation.None;
            if (yawArg != null) {
                // Letters map to yaw as N to None, E to TwoSeventy, S to OneEighty and W to
                // Ninety, and the degree numbers map the same way as their letters.
                worldYaw = switch (yawArg.toUpperCase()) {
                    case "N", "0"   -> Rotation.None;
                    case "E", "90"  -> Rotation.TwoSeventy;
                    case "S", "180" -> Rotation.OneEighty;
                    case "W", "270" -> Rotation.Ninety;
                    default -> {
                        ctx.sendMessage(Message.raw("Bad rotation '" + yawArg + "' (use N|E|S|W)"));
                        // null marks bad input and is checked right after the switch.
                        yield null;
                    }
                };
                if (worldYaw == null) return;
            }
            LoadedSchematic s;
            // Parsing happens on the command thread, before any world work or limit check.
            try { s = load(p); }
            catch (IOException e) { ctx.sendMessage(Message.raw("Parse failed: " + e)); return; }
            // One stream per player at a time, whether import or undo.
            if (activeStreams.containsKey(playerRef.getUuid())) {
                ctx.sendMessage(Message.raw("An import/restore is still streaming. /gsch cancel first."));
                return;
            }
            // Hard upper limit. Import refuses rather than silently truncating.
            if (s.totalBlocks() > cfg.maxBlocks) {
                ctx.sendMessage(Message.raw("Schematic too large: " + s.totalBlocks()
                    + " cells (max " + cfg.maxBlocks + " -- maxBlocks in plugins/FenmenexSchematic/config.json)."));
                return;
            }
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            Vector3d pos = tc.getPosition();
            // The player's block becomes the origin, so schematic cell (0, 0, 0) is placed there
            // and the rest extends from it after rotation.
            Vector3i origin = new Vector3i((int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z));

            ctx.sendMessage(Message.raw("Importing " + p.getFileName()
                    + " at (" + origin.x + "," + origin.y + "," + origin.z
                    + ") rot=" + worldYaw + "  size " + s.width + "x" + s.height + "x" + s.length + " ..."));

            final List<String> missing = new ArrayList<>();
            final Rotation finalYaw = worldYaw;
            // Compared on total cells, air included; with batchThreshold 0 every import streams.
            if (s.totalBlocks() > cfg.batchThreshold) {
                // Large schematic -- stream in batches on a background scheduled task.
                StreamingPlacer streamer = new StreamingPlacer(plugin, world, playerRef, ctx,
                        s, origin, finalYaw, missing, p.getFileName().toString());
                // Registered before start, so a cancel can reach the streamer from its first tick.
                activeStreams.put(playerRef.getUuid(), streamer);
                ctx.sendMessage(Message.raw(String.format(
                    "Streaming: %,d cells in batches of %,d every %dms. /gsch cancel to abort.",
                    s.totalBlocks(), cfg.batchSize, cfg.batchIntervalMs)));
                // Returns at once; progress and results arrive as messages from the world thread.
                streamer.start();
                return;
            }
            // Small schematic -- single-tick synchronous placement.
            world.execute(() -> {
                // Exceptions inside the world task are reported to the player instead of escaping
                // the task.
                try {
                    Snapshot snap = Placer.place(plugin, world, s, origin, finalYaw, missing, ctx);
                    // Replaces any earlier snapshot, so only the player's latest import can be
                    // undone.
                    lastImport.put(playerRef.getUuid(), snap);
                    if (!missing.isEmpty()) {
                        plugin.writeMissingLog(p.getFileName().toString(), missing);
                        ctx.sendMessage(Message.raw("Warning: " + missing.size()
                            + " MC blocks had no Hytale mapping -- placeholder used. See logs/."));
                    }
                } catch (Exception e) {
                    ctx.sendMessage(Message.raw("Place failed: " + e));
                }
            });
        }

        private void handleUndo(CommandContext ctx, World world, PlayerRef playerRef) {
            if (activeStreams.containsKey(playerRef.getUuid())) {
                ctx.sendMessage(Message.raw("An import/restore is still streaming. /gsch cancel first."));
                return;
            }
            // remove takes the snapshot out, so the same import cannot be undone twice. A
            // streaming restore stopped partway does not put it back.
            Snapshot snap = lastImport.remove(playerRef.getUuid());
            if (snap == null) { ctx.sendMessage(Message.raw("No recent import to undo.")); return; }
            // The threshold is compared with the number of recorded entries, not with the
            // schematic's cell count.
            if (snap.blocks.size() > cfg.batchThreshold) {
                StreamingPlacer streamer = new StreamingPlacer(plugin, world, playerRef, ctx, snap);
                activeStreams.put(playerRef.getUuid(), streamer);
                ctx.sendMessage(Message.raw(String.format(
                    "Streaming undo: %,d blocks in batches of %,d every %dms.",
                    snap.blocks.size(), cfg.batchSize, cfg.batchIntervalMs)));
                streamer.start();
                return;
            }
            // Small restores run in one world task with no chance to cancel.
            world.execute(() -> Placer.restore(plugin, world, snap, ctx));
        }

        private void handleCancel(CommandContext ctx, PlayerRef playerRef) {
            // Looks up only this player's stream; other players' imports are not affected.
            StreamingPlacer s = activeStreams.get(playerRef.getUuid());
            if (s == null) {
                ctx.sendMessage(Message.raw("No streaming import running."));
                return;
            }
            // The reply is chosen from the current stage, but the stop itself happens at the
            // streamer's next batch.
            s.requestCancel();
            ctx.sendMessage(Message.raw(s.isRestore()
                ? "Stopping restore ..."
                : "Cancel requested -- rolling back ..."));
        }

        private void handleTest(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                PlayerRef playerRef, World world) {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            Vector3d pos = tc.getPosition();
            int x = (int) Math.floor(pos.x);
            int y = (int) Math.floor(pos.y);
            int z = (int) Math.floor(pos.z);

            // Uses the mapping's oak_stairs entry without validating it, or Rock_Stone_Stairs when
            // there is none.
            String stairId = blockMapping.getOrDefault("oak_stairs", "Rock_Stone_Stairs");

            world.execute(() -> {
                // Place a stair 1 block above the player and 6 wool markers on
                // its 6 neighbours.
                int bx = x, by = y + 1, bz = z;
                // The stair goes one block above the player's floored position, with identity
                // rotation.
                long chunk = ChunkUtil.indexChunkFromBlock(bx, bz);
                if (WorldAccess.getNonTickingChunk(world, chunk) != null) {
                    RotationTuple tuple = RotationTuple.of(
                                    Rotation.None, Rotation.None, Rotation.None);
                    // Falls back to placing the id without rotation if the rotated write fails.
                    if (!setBlockRotated(world, bx, by, bz, stairId, tuple.index()))
                        WorldAccess.setBlock(world, bx, by, bz, stairId);
                }

                // Marker ids by direction from the stair
                int[][] markers = {
                    { bx + 1, by,     bz,     0 },  // +X East
                    { bx - 1, by,     bz,     1 },  // -X West
                    { bx,     by,     bz + 1, 2 },  // +Z South
                    { bx,     by,     bz - 1, 3 },  // -Z North
                    { bx,     by + 1, bz,     4 },  // +Y Up
                    { bx,     by - 1, bz,     5 },  // -Y Down
                };
                String[] wools = {
                    "Cloth_Block_Wool_Red",     // East
                    "Cloth_Block_Wool_Green",   // West
                    "Cloth_Block_Wool_Blue",    // South
                    "Cloth_Block_Wool_Yellow",  // North
                    "Cloth_Block_Wool_White",   // Up
                    "Cloth_Block_Wool_Black",   // Down
                };
                String[] dirLabel = {
                    "East(+X)", "West(-X)", "South(+Z)",
                    "North(-Z)", "Up(+Y)", "Down(-Y)"
                };
                String[] colLabel = { "RED", "GREEN", "BLUE", "YELLOW", "WHITE", "BLACK" };

                // Markers in chunks where getNonTickingChunk gives null are skipped, but the
                // labels are still sent.
                for (int[] m : markers) {
                    int mx = m[0], my = m[1], mz = m[2];
                    if (WorldAccess.getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(mx, mz)) == null) continue;
                    WorldAccess.setBlock(world, mx, my, mz, wools[m[3]]);
                }

                ctx.sendMessage(Message.raw("=== Rotation Calibration ==="));
                ctx.sendMessage(Message.raw("Stair (yaw=None) placed above your head, 6 coloured wools on its faces:"));
                for (int i = 0; i < 6; i++) {
                    ctx.sendMessage(Message.raw("  " + colLabel[i] + "  (code assumption: " + dirLabel[i] + ")"));
                }
                ctx.sendMessage(Message.raw("Please tell me:"));
                ctx.sendMessage(Message.raw("  (1) Which colour is actually in which direction (confirm my assumptions)"));
                ctx.sendMessage(Message.raw("  (2) Which colour does the stair's STEP point toward"));
            });
        }
    }
}
