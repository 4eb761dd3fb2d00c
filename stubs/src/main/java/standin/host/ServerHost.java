// Stand-in for the host's part of starting the mod on a dedicated server: Fabric Loader's entrypoints, the server's levels, events, one player and its commands.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

/**
 * Usage: ServerHost PLAYER [WORLD_FOLDER] [--op]. Reads commands from standard input:
 * "/command" runs as the player, "tick N" runs N server ticks; everything the mod sends the player is printed.
 */
public final class ServerHost {
    /** Where the host prints; tests may point it elsewhere. */
    public static PrintStream OUT = System.out;

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Connection connection = new Connection();
    private int payloadsPrinted;

    /** Loads the mod, starts the server with its levels in the given world folder and joins one player (an operator if op). */
    public ServerHost(Path world, String name, boolean op) throws Exception {
        Files.createDirectories(world);
        if (System.getProperty("fabric.gameDir") == null) System.setProperty("fabric.gameDir", world.toAbsolutePath().getParent().toString());
        for (String entrypoint : entrypoints("main")) {
            ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
        }
        DedicatedServer dedicated = new DedicatedServer(world.toAbsolutePath());
        server = dedicated;
        dedicated.initServer();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), server.registryAccess(),
                CommandRegistrationCallback.Environment.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        OUT.println("server: started, world " + world);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        if (op) server.getPlayerList().op(player.nameAndId());
        run(() -> {
            server.getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(player, player.level());
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, payload -> ServerPlayNetworking.send(player, payload), server);
            ServerPlayerEvents.JOIN.invoker().onJoin(player);
            OUT.println("server: " + name + " joined");
        });
        print();
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** Runs one line of input: "/command" as the player, or "tick N"; prints what the mod sent the player. */
    public void input(String line) {
        String command = line.strip();
        if (command.isEmpty()) return;
        OUT.println("> " + command);
        if (command.startsWith("/")) {
            run(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
        } else if (command.matches("tick \\d+")) {
            int ticks = Integer.parseInt(command.substring(5));
            run(() -> {
                for (int i = 0; i < ticks; i++) server.processPacketsAndTick(true);
                OUT.println("server: tick " + server.getTickCount());
            });
        } else {
            OUT.println("server: unknown input (use /command or tick N)");
        }
        print();
    }

    /** The player leaves and the server stops, firing their events. */
    public void stop() {
        run(() -> {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
            ServerPlayerEvents.LEAVE.invoker().onLeave(player);
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            server.stopServer();
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        });
        OUT.println("server: stopped");
    }

    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args).stream().filter(arg -> arg.startsWith("--")).toList();
        List<String> rest = List.of(args).stream().filter(arg -> !arg.startsWith("--")).toList();
        String name = rest.isEmpty() ? "Jugador" : rest.get(0);
        Path world = rest.size() > 1 ? Path.of(rest.get(1)) : Files.createTempDirectory("forest-host").resolve("world");
        ServerHost host = new ServerHost(world, name, options.contains("--op"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) host.input(line);
        host.stop();
        System.exit(0);
    }

    /** The class names the mod's fabric.mod.json lists under the given entrypoint. */
    static List<String> entrypoints(String kind) throws Exception {
        Enumeration<URL> files = ServerHost.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (var reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                if (!mod.has("id") || !mod.get("id").getAsString().equals("braritec_rpg") || !mod.has("entrypoints")
                        || !mod.getAsJsonObject("entrypoints").has(kind)) continue;
                return mod.getAsJsonObject("entrypoints").getAsJsonArray(kind).asList().stream().map(JsonElement::getAsString).toList();
            }
        }
        throw new IllegalStateException("No fabric.mod.json with " + kind + " entrypoints on the classpath");
    }

    private static void run(Runnable action) {
        try {
            action.run();
        } catch (Throwable error) {
            OUT.println("error: " + error);
            error.printStackTrace();
        }
    }

    private void print() {
        for (Packet<?> packet : connection.takeSentPackets()) {
            if (packet instanceof ClientboundSystemChatPacket chat) OUT.println((chat.overlay() ? "actionbar: " : "chat: ") + chat.content().getString());
            else if (packet instanceof ClientboundSetActionBarTextPacket bar) OUT.println("actionbar: " + bar.text().getString());
            else if (packet instanceof ClientboundSetTitleTextPacket title) OUT.println("title: " + title.text().getString());
            else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) OUT.println("subtitle: " + subtitle.text().getString());
            else if (packet instanceof ClientboundSoundPacket sound) OUT.println("sound: " + sound.getSound().value().location());
            else if (packet instanceof ClientboundDisconnectPacket disconnect) OUT.println("disconnect: " + disconnect.reason().getString());
            else if (packet instanceof ClientboundOpenScreenPacket menu) OUT.println("menu: " + menu.getTitle().getString());
            else OUT.println("packet: " + packet.getClass().getSimpleName());
        }
        List<CustomPacketPayload> payloads = ServerPlayNetworking.sent(player);
        for (var payload : payloads.subList(payloadsPrinted, payloads.size())) OUT.println("payload: " + payload.type().id());
        payloadsPrinted = payloads.size();
    }
}
