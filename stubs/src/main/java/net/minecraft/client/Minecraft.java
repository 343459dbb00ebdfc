// Stand-in for Minecraft's client (the game is not available here). It does the host's part and no
// more: joining and leaving a flat world, loading the chunks within the render distance of the player
// (firing the chunk events), the client-thread task queue, ticks (firing the end-of-tick event and
// ticking the open screen), client commands, and stopping.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelStorageSource;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;

    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread clientThread = Thread.currentThread();
    private boolean runningTasks;
    private final List<String> perTickGizmos = new ArrayList<>();
    private final ModelManager modelManager = new ModelManager();
    private final TextureManager textureManager = new TextureManager();
    private final FabricClientCommandSource commandSource = new CommandSource();
    private CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private ClientPacketListener connection;

    /** The client, made on the thread that first asks: that thread is the client thread. */
    public static synchronized Minecraft getInstance() {
        // Created lazily on the first request in this stub, where the game sets the instance once,
        // when its client is constructed at launch.
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /**
     * Runs a task on the client thread: at once when called there (outside a queued task), else
     * queued for the start of the next tick, as the game's event loop does.
     */
    public void execute(Runnable task) {
        if (isSameThread() && !runningTasks) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runTasks() {
        runningTasks = true;
        try {
            Runnable task;
            while ((task = tasks.poll()) != null) {
                task.run();
            }
        } finally {
            runningTasks = false;
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    /** A singleplayer game pauses while a pausing screen is open. */
    public boolean isPaused() {
        // Checks only the open screen, where the game also counts a pausing overlay and never
        // pauses a singleplayer world that is published to LAN.
        return isLocalServer() && gui.screen() != null && gui.screen().isPauseScreen();
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** Gizmos added until the collection closes are shown until the next tick. */
    public Gizmos.TemporaryCollection collectPerTickGizmos() {
        return Gizmos.collectInto(perTickGizmos);
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /**
     * Renders one frame from the player's eyes and says what would be drawn: the level-render event
     * fires with a recording collector, whose lines come first (see {@link SubmitNodeStorage#lines}),
     * then one "gizmo ..." line for each gizmo the last tick collected. Nothing is rendered without a
     * world.
     */
    public List<String> renderFrame() {
        List<String> lines = new ArrayList<>();
        if (level == null) {
            return lines;
        }
        CameraRenderState camera = new CameraRenderState();
        // The camera always sits at the player's eyes, where the game's camera also follows
        // third-person views and partial ticks.
        camera.pos = player.getEyePosition();
        SubmitNodeStorage storage = new SubmitNodeStorage(camera.pos);
        LevelRenderContext context = new LevelRenderContext(storage, new PoseStack(), camera);
        for (LevelRenderEvents.AfterEntities listener : LevelRenderEvents.AFTER_ENTITIES.listeners()) {
            listener.afterEntities(context);
        }
        lines.addAll(storage.lines());
        for (String gizmo : perTickGizmos) {
            lines.add("gizmo " + gizmo);
        }
        return lines;
    }

    /** Builds the client command tree anew from the registration event. */
    public void registerCommands() {
        commands = new CommandDispatcher<>();
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
            // The registry context is always null here, where Fabric passes a CommandBuildContext
            // that registry-backed arguments need.
            callback.register(commands, null);
        }
    }

    /** Runs a chat command (without its slash); a refusal is shown in the chat. */
    public void runCommand(String line) {
        try {
            commands.execute(line, commandSource);
        } catch (CommandSyntaxException e) {
            commandSource.sendError(Component.literal(e.getMessage()));
        }
    }

    public void joinSingleplayer(String worldName) {
        join(new IntegratedServer(new LevelStorageSource.LevelStorageAccess(worldName)), null);
    }

    public void joinMultiplayer(String address) {
        join(null, new ServerData("Minecraft Server", address));
    }

    private void join(IntegratedServer server, ServerData serverData) {
        if (level != null) {
            disconnect();
        }
        singleplayerServer = server;
        currentServer = serverData;
        connection = new ClientPacketListener();
        level = new ClientLevel(Level.OVERWORLD);
        player = new LocalPlayer(level, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"), connection);
        player.setPos(0.5, level.surfaceY(), 0.5);
        gameMode = new MultiPlayerGameMode(this);
        registerCommands();
        updateLoadedChunks();
    }

    /** Leaves the world: the disconnect event fires while the level is still there. */
    public void disconnect() {
        if (level == null) {
            return;
        }
        for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(connection, this);
        }
        gui.setScreen(null);
        level = null;
        player = null;
        gameMode = null;
        singleplayerServer = null;
        currentServer = null;
        connection = null;
    }

    public void teleport(double x, double y, double z) {
        player.setPos(x, y, z);
        updateLoadedChunks();
    }

    /** Loads the chunks within the render distance of the player and unloads the rest. */
    public void updateLoadedChunks() {
        if (level == null) {
            return;
        }
        int radius = options.renderDistance().get();
        ChunkPos center = player.chunkPosition();
        Set<ChunkPos> wanted = new HashSet<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                wanted.add(new ChunkPos(center.x() + dx, center.z() + dz));
            }
        }
        for (LevelChunk chunk : new ArrayList<>(level.getChunkSource().loadedChunks())) {
            if (!wanted.contains(chunk.getPos())) {
                for (ClientChunkEvents.Unload listener : ClientChunkEvents.CHUNK_UNLOAD.listeners()) {
                    listener.onChunkUnload(level, chunk);
                }
                level.getChunkSource().unload(chunk.getPos());
            }
        }
        for (ChunkPos pos : wanted) {
            if (level.getChunkSource().getChunkNow(pos.x(), pos.z()) == null) {
                LevelChunk chunk = level.worldChunk(pos);
                level.getChunkSource().load(chunk);
                for (ClientChunkEvents.Load listener : ClientChunkEvents.CHUNK_LOAD.listeners()) {
                    listener.onChunkLoad(level, chunk);
                }
            }
        }
    }

    /** One client tick: queued tasks, the open screen's tick, then the end-of-tick event. */
    public void tick() {
        runTasks();
        perTickGizmos.clear();
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }

    /** Client stopping: the event fires while the client and its world still exist. */
    public void stop() {
        for (ClientLifecycleEvents.ClientStopping listener : ClientLifecycleEvents.CLIENT_STOPPING.listeners()) {
            listener.onClientStopping(this);
        }
    }

    private final class CommandSource implements FabricClientCommandSource {
        @Override
        public void sendFeedback(Component message) {
            gui.addChat(message);
        }

        @Override
        public void sendError(Component message) {
            // Adds the error to the chat unstyled, where Fabric's client command source shows
            // errors in red.
            gui.addChat(message);
        }

        @Override
        public ClientLevel getLevel() {
            return level;
        }
    }
}
