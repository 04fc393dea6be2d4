// Stand-in for the Hytale server API (the real server provides this class); see README.
// Its main is the console start: the host's part of loading the plug-in and running /commands.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Vector3d;

/**
 * One world and one player standing at spawn (0, 64, 0). Loads the plug-in named by
 * manifest.json on the classpath and runs its setup(); then runs console lines:
 * "/name args" runs the registered command as the player, "stop" shuts the plug-in down.
 */
public final class HytaleServer {
    /** Tasks scheduled and not yet done (a repeating task is done once cancelled). */
    private static final Set<Future<?>> SCHEDULED = ConcurrentHashMap.newKeySet();
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "scheduled");
        t.setDaemon(true);
        return t;
    }) {
        @Override
        protected <V> RunnableScheduledFuture<V> decorateTask(Runnable r, RunnableScheduledFuture<V> task) {
            SCHEDULED.add(task);
            return task;
        }
    };

    public final World world = new World();
    private final PlayerRef player = new PlayerRef(UUID.randomUUID());
    private final Store<EntityStore> entities = new Store<>();
    private final Ref<EntityStore> playerEntity = new Ref<>(entities);
    private final JavaPlugin plugin;
    private final PrintStream out;

    /** Starts the server; the player is granted the given permissions. */
    public HytaleServer(PrintStream out, String... permissions) throws Exception {
        this.out = out;
        entities.addComponent(playerEntity, TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0, 64, 0)));
        for (String permission : permissions) PermissionsModule.get().grant(player.getUuid(), permission);
        String manifest;
        try (InputStream is = HytaleServer.class.getResourceAsStream("/manifest.json")) {
            if (is == null) throw new IllegalStateException("no manifest.json on the classpath");
            manifest = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
        plugin = (JavaPlugin) Class.forName(field(manifest, "Main")).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(field(manifest, "Name")));
        plugin.start();
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!m.find()) throw new IllegalStateException("manifest.json has no " + key);
        return m.group(1);
    }

    /** Runs one console line, then waits for the world's queued tasks; false once the line was "stop". */
    public boolean run(String line) throws InterruptedException {
        line = line.trim();
        if (line.equals("stop")) {
            plugin.stop();
            return false;
        }
        if (line.isEmpty()) return true;
        String[] parts = line.split("\\s+", 2);
        AbstractPlayerCommand command = line.startsWith("/") ? plugin.getCommandRegistry().getCommand(parts[0].substring(1)) : null;
        if (command == null) out.println("Unknown command: " + line);
        else try {
            command.run(new CommandContext(parts.length > 1 ? parts[1] : null, out), entities, playerEntity, player, world);
        } catch (RuntimeException e) {
            out.println("Command failed: " + e);
        }
        world.awaitQueued();
        return true;
    }

    /** Waits until no scheduled task is left, then for the world's queued tasks. */
    public void awaitScheduled() throws InterruptedException {
        while (SCHEDULED.removeIf(Future::isDone) || !SCHEDULED.isEmpty()) Thread.sleep(10);
        world.awaitQueued();
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = new HytaleServer(System.out, "*");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!server.run(line)) return;
        }
        server.awaitScheduled();
        server.run("stop");
    }
}
