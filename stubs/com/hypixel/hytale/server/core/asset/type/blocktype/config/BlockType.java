// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A block type. The server's block list: index 0 is Empty (air), then the ids of
 * hytale_registry.json on the classpath, in their order.
 */
public final class BlockType {
    private static AssetMap assetMap;

    private final String id;

    private BlockType(String id) { this.id = id; }

    public String getId() { return id; }

    public static synchronized AssetMap getAssetMap() {
        if (assetMap == null) assetMap = new AssetMap();
        return assetMap;
    }

    public static final class AssetMap {
        private final List<BlockType> byIndex = new ArrayList<>();
        private final Map<String, Integer> indexById = new HashMap<>();

        private AssetMap() {
            add("Empty");
            try (InputStream is = BlockType.class.getResourceAsStream("/hytale_registry.json")) {
                if (is == null) return;
                Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:").matcher(new String(is.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) add(m.group(1));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private void add(String id) {
            indexById.putIfAbsent(id, byIndex.size());
            byIndex.add(new BlockType(id));
        }

        public BlockType getAsset(String id) {
            Integer i = indexById.get(id);
            return i == null ? null : byIndex.get(i);
        }

        public BlockType getAsset(int index) {
            return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
        }

        public int getIndex(String id) {
            return indexById.getOrDefault(id, Integer.MIN_VALUE);
        }
    }
}
