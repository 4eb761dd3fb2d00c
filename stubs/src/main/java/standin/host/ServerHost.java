// Stand-in for the host's part of starting the mod on a server: Fabric Loader's entrypoints, the server's levels, events, one player (Java, or Bedrock through Floodgate and Geyser) and its commands.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;
import com.mojang.authlib.GameProfile;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.flat.FlatLevelSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Usage: ServerHost PLAYER [WORLD_FOLDER] [--op] [--bedrock] [--vanilla] (the player's client without Fabric or the mod). Reads commands from standard input:
 * "/command" runs as the player, "chat TEXT" says a chat line, "tick N" runs N server ticks, "form ANSWER" answers a Bedrock player's open form,
 * "structure ID X Y Z" starts a structure at a position, "interact X Y Z" and "attack X Y Z" use the held item on or
 * attack the entity at a block, "break X Y Z" breaks a block, "look PITCH YAW" turns the head, "leave" leaves (ending input), "as NAME LINE" runs a line as
 * another player (joined the first time the name is used; "as NAME leave" leaves); everything the mod sends the player is printed (another player's after its name).
 */
public final class ServerHost {
    /** Where the host prints; tests may point it elsewhere. */
    public static PrintStream OUT = System.out;

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Connection connection = new Connection();
    private final boolean printing;
    private final boolean bedrock;
    /** Before each line printed for this player: empty for the host's player, the name for another. */
    private final String prefix;
    private final Map<String, ServerHost> others = new LinkedHashMap<>();
    /** The player's client while the server configures the connection. */
    private final ConfigurationClient client;
    /** The player's Bedrock session in Geyser, while it lasts (a Bedrock player only). */
    private GeyserConnection session;
    private boolean joined;
    private Form openForm;
    private int formsSeen;
    private int sequence;

    /** Loads the mod, starts the server with its levels in the given world folder and joins one player (an operator if op). */
    public ServerHost(Path world, String name, boolean op) throws Exception {
        this(world, name, op, false);
    }

    /** As above; a bedrock player comes in through Floodgate with a Geyser connection, and Floodgate and Geyser are present as mods. */
    public ServerHost(Path world, String name, boolean op, boolean bedrock) throws Exception {
        this(dedicated(world, bedrock), CommandRegistrationCallback.Environment.DEDICATED, name, op, bedrock, true);
    }

    /** As above, the player's client being a vanilla one (without Fabric or the mod) where vanilla. */
    private ServerHost(Path world, String name, boolean op, boolean bedrock, boolean vanilla) throws Exception {
        this(dedicated(world, bedrock), CommandRegistrationCallback.Environment.DEDICATED, name, op, bedrock, true,
                bedrock || vanilla ? new VanillaClient() : new FabricClient());
    }

    /**
     * Starts a server whose mods are loaded and whose levels are made, and joins one player. Unless printing, what the
     * mod sends the player stays on the server's side of the connection for the player's client to take.
     */
    ServerHost(MinecraftServer server, CommandRegistrationCallback.Environment environment, String name, boolean op, boolean bedrock, boolean printing) {
        this(server, environment, name, op, bedrock, printing, bedrock ? new VanillaClient() : new FabricClient());
    }

    /** As above, the player's client (its configuration part) being the given one. */
    ServerHost(MinecraftServer server, CommandRegistrationCallback.Environment environment, String name, boolean op, boolean bedrock, boolean printing,
            ConfigurationClient client) {
        this.server = server;
        this.client = client;
        this.printing = printing;
        this.bedrock = bedrock;
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), server.registryAccess(), environment);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        // The server prepares the spawn area before it has started and anyone joins.
        run(server::prepareLevels);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        // Geyser starts with the server and asks the mod's listeners for its custom items, blocks and entities.
        if (bedrock) run(() -> GeyserImpl.getInstance().start());
        // A started server has ticked before anyone joins.
        run(() -> server.processPacketsAndTick(true));
        OUT.println("server: started, world " + server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT));
        GameProfile profile = profile(name);
        if (bedrock) {
            // Floodgate knows the player by the XUID its Bedrock sign-in gave; Geyser holds the player's Bedrock session,
            // which is offered Geyser's resource packs before Geyser logs the player in to the server.
            String xuid = String.valueOf(1_000_000_000_000_000L + Math.floorMod(profile.id().getLeastSignificantBits(), 9_000_000_000_000_000L));
            FloodgateApi.getInstance().addPlayer(new FloodgatePlayer(profile.id(), name, xuid));
            session = new GeyserConnection(profile.id(), name, xuid);
            GeyserApi.api().addConnection(session);
            run(() -> session.loadResourcePacks());
            OUT.println("bedrock: resource packs " + session.resourcePacks());
        }
        player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        prefix = "";
        join(op);
    }

    /** Another (Java) player joins the host's server with its own connection, as the host's player did. */
    private ServerHost(ServerHost host, String name) {
        this.server = host.server;
        this.client = new FabricClient();
        this.printing = host.printing;
        this.bedrock = false;
        this.prefix = name + " ";
        player = new ServerPlayer(server, server.overworld(), profile(name), ClientInformation.createDefault());
        join(false);
    }

    private void join(boolean op) {
        GameProfile profile = player.getGameProfile();
        if (op) server.getPlayerList().op(player.nameAndId());
        // The player list first decides whether the player may log in (bans, a full server, and what the mod adds).
        net.minecraft.network.chat.Component refused = server.getPlayerList().canPlayerLogin(new io.netty.channel.local.LocalAddress(profile.name()), player.nameAndId());
        if (refused != null) OUT.println(prefix + "disconnect: " + Printed.text(refused));
        // A Bedrock player's Java side (Geyser's connection, which registers no mod channel) goes through the configuration
        // phase too: there the mod's admission (RegistryConfigurationBridge, BedrockPackBridge.route) decides on it.
        else if (configure(profile)) run(() -> {
            server.getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
            joined = true;
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, payload -> ServerPlayNetworking.send(player, payload), server);
            ServerPlayerEvents.JOIN.invoker().onJoin(player);
            OUT.println("server: " + profile.name() + (bedrock ? " joined from Bedrock" : " joined"));
            // Geyser applies the skin the Bedrock client sent to the player it shows the session.
            if (session != null) session.applySkin(player.getUUID(), session.clientSkin());
        });
        print();
        if (!joined) endSession();
    }

    /**
     * The configuration phase: the server's configuration listener knows the channels the client registered, runs its
     * tasks in order, and passes configuration packets both ways until every task is done (true: the player enters
     * play) or the connection closed (printed) or nothing moves any more.
     */
    private boolean configure(GameProfile profile) {
        ServerConfigurationPacketListenerImpl listener = new ServerConfigurationPacketListenerImpl(server, connection, CommonListenerCookie.createInitial(profile, false));
        net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking.registerChannels(listener, client.channels());
        run(listener::startConfiguration);
        for (int round = 0; round < 1000; round++) {
            run(server::runAllTasks);
            run(listener::tick);
            List<Packet<?>> down = connection.takeSentPackets();
            List<Packet<?>> up = new ArrayList<>();
            for (Packet<?> packet : down) {
                String shown = printing ? shown(packet) : null;
                if (shown != null) OUT.println(prefix + shown);
                run(() -> up.addAll(client.receive(packet)));
            }
            for (Packet<?> packet : up) {
                if (printing) OUT.println(prefix + "client " + (packet instanceof ServerboundCustomPayloadPacket custom ? "payload: " + custom.payload().type().id()
                        : packet instanceof ServerboundResourcePackPacket pack ? "resource pack " + pack.id() + ": " + pack.action() : packet.getClass().getSimpleName()));
                if (!connection.isConnected()) continue;
                if (packet instanceof ServerboundCustomPayloadPacket custom) run(() -> listener.handleCustomPayload(custom));
                else if (packet instanceof ServerboundResourcePackPacket pack) run(() -> listener.handleResourcePackResponse(pack));
            }
            Component closed = client.closed();
            if (closed != null && connection.isConnected()) {
                // The client closed the connection: the server's listener hears of it.
                if (printing) OUT.println(prefix + "client disconnect: " + Printed.text(closed));
                connection.disconnect(closed);
                run(() -> listener.onDisconnect(new DisconnectionDetails(closed)));
            }
            if (!connection.isConnected()) {
                for (Packet<?> packet : connection.takeSentPackets()) if (printing && shown(packet) != null) OUT.println(prefix + shown(packet));
                return false;
            }
            if (listener.isConfigured()) return true;
            if (down.isEmpty() && up.isEmpty()) break;
        }
        OUT.println(prefix + "server: " + profile.name() + " is still configuring (task " + listener.currentTask().type() + ")");
        return false;
    }

    /**
     * The player's client as the server configures its connection: the channels it registers, and what it answers to a
     * packet the server sends it.
     */
    interface ConfigurationClient {
        Set<Identifier> channels();

        List<Packet<?>> receive(Packet<?> packet);

        /** Why the client closed the connection; null while it keeps it open. */
        default Component closed() {
            return null;
        }
    }

    /**
     * The server host's Java player plays a Fabric client with the mod installed: Fabric API's registry sync and the mod's
     * client's configuration channel (the texture quality request, answered as the mod's client picks the quality);
     * receivers the process's own client registered answer too. A pushed resource pack is accepted, as the game's client
     * does, and then downloads no further (nothing is fetched here).
     */
    static final class FabricClient implements ConfigurationClient {
        private static final String REQUEST = "dev.braritec.rpg.resourcepack.PackQualityRequest";

        @Override
        public Set<Identifier> channels() {
            Set<Identifier> channels = new java.util.HashSet<>(net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking.getGlobalReceivers());
            channels.add(net.fabricmc.fabric.impl.registry.sync.packet.RegistrySyncPayload.ID.id());
            try {
                channels.add(((net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?>) Class.forName(REQUEST).getField("TYPE").get(null)).id());
            } catch (ReflectiveOperationException absent) {
                // Without the mod's client there is no such channel.
            }
            return channels;
        }

        @Override
        public List<Packet<?>> receive(Packet<?> packet) {
            List<Packet<?>> answers = new ArrayList<>();
            if (packet instanceof ClientboundResourcePackPushPacket push) answers.add(new ServerboundResourcePackPacket(push.id(), ServerboundResourcePackPacket.Action.ACCEPTED));
            if (!(packet instanceof ClientboundCustomPayloadPacket custom)) return answers;
            var receiver = net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking.getReceiver(custom.payload().type());
            if (custom.payload().getClass().getName().equals(REQUEST)) answers.add(new ServerboundCustomPayloadPacket(qualityAnswer(custom.payload())));
            else if (receiver != null) receiver.receive(cast(custom.payload()), new net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking.Context(null,
                    reply -> answers.add(new ServerboundCustomPayloadPacket(reply))));
            return answers;
        }

        @SuppressWarnings("unchecked")
        private static <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> T cast(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
            return (T) payload;
        }

        /** The mod's client picks the texture quality with a session over its embedded catalog, at its preferred resolution. */
        private static net.minecraft.network.protocol.common.custom.CustomPacketPayload qualityAnswer(Object request) {
            try {
                Class<?> catalogType = Class.forName("dev.braritec.rpg.resourcepack.ExternalPackCatalog");
                Class<?> sessionType = Class.forName("dev.braritec.rpg.resourcepack.PackQualitySession");
                Object session = sessionType.getConstructor(catalogType).newInstance(catalogType.getMethod("embedded").invoke(null));
                int resolution = (int) catalogType.getMethod("preferredResolution").invoke(null);
                return (net.minecraft.network.protocol.common.custom.CustomPacketPayload) sessionType.getMethod("select", request.getClass(), int.class).invoke(session, request, resolution);
            } catch (java.lang.reflect.InvocationTargetException failure) {
                throw failure.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(failure.getCause());
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    /** A client without Fabric or the mod (a vanilla one, or Geyser's connection for a Bedrock player): it registers no channel and answers none. */
    static final class VanillaClient implements ConfigurationClient {
        @Override
        public Set<Identifier> channels() {
            return Set.of();
        }

        @Override
        public List<Packet<?>> receive(Packet<?> packet) {
            return List.of();
        }
    }

    /** The player leaves mid-session: its client closes the connection, which the server's listener hears of. */
    private void leave() {
        if (player.connection == null || !player.connection.isAcceptingMessages()) return;
        DisconnectionDetails details = new DisconnectionDetails(Component.translatable("disconnect.quitting"));
        connection.disconnect(details);
        run(() -> player.connection.onDisconnect(details));
        OUT.println("server: " + player.getGameProfile().name() + " left");
        endSession();
    }

    /** A Bedrock player's Geyser session ends with its connection. */
    private void endSession() {
        if (session == null) return;
        GeyserConnection ended = session;
        session = null;
        run(() -> ended.disconnect());
        GeyserApi.api().removeConnection(ended.javaUuid());
        if (printing) printSession(ended);
    }

    /** Whether the host's player has left (or never got in). */
    boolean gone() {
        return player.connection == null || !player.connection.isAcceptingMessages();
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** The server's side of the player's connection: what the mod sends the player. */
    Connection connection() {
        return connection;
    }

    /** Runs one line of input: "/command" as the player, "tick N" or "form ANSWER"; prints what the mod sent the player. */
    public void input(String line) {
        String command = line.strip();
        if (command.isEmpty()) return;
        if (command.matches("as \\S+ .+")) {
            // The line runs as that player (joined the first time); the host's player's share is printed after it.
            String[] parts = command.split(" ", 3);
            if (parts[2].strip().equals("leave")) {
                ServerHost other = others.remove(parts[1]);
                if (other == null) OUT.println("server: " + parts[1] + " is not in the game");
                else other.leave();
            } else others.computeIfAbsent(parts[1], name -> new ServerHost(this, name)).input(parts[2]);
            print();
            return;
        }
        OUT.println(prefix + "> " + command);
        if (command.equals("leave")) {
            leave();
            return;
        }
        if (gone() && !command.matches("tick \\d+")) {
            OUT.println(prefix + "server: " + player.getGameProfile().name() + " is not in the game");
            return;
        }
        if (command.startsWith("/")) {
            run(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
        } else if (command.matches("tick \\d+")) {
            int ticks = Integer.parseInt(command.substring(5));
            run(() -> {
                for (int i = 0; i < ticks; i++) {
                    server.processPacketsAndTick(true);
                    // The vehicle the player steers moved by its keys (the host's client and the server share it): the
                    // client sends where it went.
                    Entity vehicle = player.getControlledVehicle();
                    if (vehicle != null) player.connection.handleMoveVehicle(new net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket(
                            vehicle.position(), vehicle.getYRot(), vehicle.getXRot(), vehicle.onGround()));
                }
                OUT.println("server: tick " + server.getTickCount());
            });
        } else if (bedrock && (command.equals("form") || command.startsWith("form "))) {
            answer(command.substring(4).strip());
        } else if (command.matches("hold \\S+( \\d+)?( \\{.*)?")) {
            String[] parts = command.split(" ", 4);
            boolean counted = parts.length > 2 && parts[2].matches("\\d+");
            String data = command.contains("{") ? command.substring(command.indexOf('{')) : null;
            run(() -> hold(parts[1], counted ? Integer.parseInt(parts[2]) : 1, data));
        } else if (command.matches("place \\S+ \\S+ \\S+ \\S+")) {
            String[] parts = command.split(" ");
            run(() -> place(parts[1], at(parts[2], parts[3], parts[4])));
        } else if (command.matches("structure \\S+ \\S+ \\S+ \\S+")) {
            String[] parts = command.split(" ");
            run(() -> structure(parts[1], at(parts[2], parts[3], parts[4])));
        } else if (command.matches("fill \\S+( \\S+){6}")) {
            String[] parts = command.split(" ");
            run(() -> fill(parts[1], at(parts[2], parts[3], parts[4]), at(parts[5], parts[6], parts[7])));
        } else if (command.matches("summon \\S+ \\S+ \\S+ \\S+( \\{.*)?")) {
            String[] parts = command.split(" ", 6);
            String data = parts.length > 5 ? parts[5] : null;
            run(() -> summon(parts[1], at(parts[2], parts[3], parts[4]), data));
        } else if (command.matches("move \\S+ \\S+ \\S+")) {
            String[] parts = command.split(" ");
            BlockPos pos = at(parts[1], parts[2], parts[3]);
            // The player stands on what that block's collision shape holds up (a plate's top), as walking there would.
            run(() -> {
                var shape = player.level().getBlockState(pos).getCollisionShape(player.level(), pos);
                double feet = pos.getY() + (shape.isEmpty() ? 0 : shape.max(Direction.Axis.Y));
                player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(pos.getX() + 0.5, feet, pos.getZ() + 0.5,
                        player.getYRot(), player.getXRot(), true, true, false));
            });
        } else if (command.matches("glide \\S+ \\S+ \\S+")) {
            // The player flies there off the ground, as its client tells it; wearing an elytra, it starts gliding (the client's command).
            String[] parts = command.split(" ");
            BlockPos pos = at(parts[1], parts[2], parts[3]);
            run(() -> {
                player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                        player.getYRot(), player.getXRot(), false, true, false));
                if (!player.isFallFlying()) player.connection.handlePlayerCommand(new net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket(
                        player.getId(), net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action.START_FALL_FLYING, 0));
            });
        } else if (command.matches("look -?[0-9.]+ -?[0-9.]+")) {
            // The player turns its head: pitch (down is positive) and yaw, as the client's rotation packet says.
            String[] parts = command.split(" ");
            run(() -> player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(player.getX(), player.getY(), player.getZ(),
                    Float.parseFloat(parts[2]), Float.parseFloat(parts[1]), player.onGround(), false, true)));
        } else if (command.matches("sneak (on|off)")) {
            boolean down = command.endsWith("on");
            run(() -> keys(new Input(false, false, false, false, false, down, false)));
        } else if (command.matches("keys( (forward|backward|left|right|jump|sneak|sprint))*")) {
            // The movement keys the player holds from now on (none: all let go), as the client's input packet says.
            List<String> keys = List.of(command.split(" "));
            run(() -> keys(new Input(keys.contains("forward"), keys.contains("backward"), keys.contains("left"), keys.contains("right"),
                    keys.contains("jump"), keys.contains("sneak"), keys.contains("sprint"))));
        } else if (command.equals("glide")) {
            // The client off the ground presses jump: it says it is in the air, then asks to start gliding, as its packets do.
            run(() -> {
                player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), false, false, false));
                player.connection.handlePlayerCommand(new net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket(player.getId(),
                        net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action.START_FALL_FLYING, 0));
                OUT.println("server: " + (player.isFallFlying() ? "gliding" : "not gliding"));
            });
        } else if (command.equals("use")) {
            run(() -> player.connection.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND, ++sequence)));
        } else if (command.equals("swap")) {
            run(() -> player.connection.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND,
                    BlockPos.ZERO, Direction.DOWN, 0)));
        } else if (command.matches("drop( all)?")) {
            // The drop key: one of the selected stack, or all of it, thrown by the player.
            boolean all = command.endsWith("all");
            run(() -> player.connection.handlePlayerAction(new ServerboundPlayerActionPacket(all ? ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS
                    : ServerboundPlayerActionPacket.Action.DROP_ITEM, BlockPos.ZERO, Direction.DOWN, 0)));
        } else if (command.equals("close")) {
            run(() -> player.connection.handleContainerClose(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(player.containerMenu.containerId)));
        } else if (command.equals("release")) {
            run(() -> player.connection.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM,
                    BlockPos.ZERO, Direction.DOWN, 0)));
        } else if (command.matches("use \\S+ \\S+ \\S+")) {
            String[] parts = command.split(" ");
            BlockPos pos = at(parts[1], parts[2], parts[3]);
            run(() -> player.connection.handleUseItemOn(new ServerboundUseItemOnPacket(InteractionHand.MAIN_HAND, click(player, pos), ++sequence)));
        } else if (command.matches("sign \\S+ \\S+ \\S+ .+")) {
            // The sign edit screen's done: TEXT on the first line of the sign's front, as its packet sends it.
            String[] parts = command.split(" ", 5);
            BlockPos pos = at(parts[1], parts[2], parts[3]);
            run(() -> player.connection.handleSignUpdate(new net.minecraft.network.protocol.game.ServerboundSignUpdatePacket(pos, true, parts[4], "", "", "")));
        } else if (command.startsWith("rename ")) {
            // The anvil screen's name box: the name typed, as its packet sends it.
            String name = command.substring(7).strip();
            run(() -> player.connection.handleRenameItem(new net.minecraft.network.protocol.game.ServerboundRenameItemPacket(name)));
        } else if (command.matches("(interact|attack) \\S+ \\S+ \\S+")) {
            String[] parts = command.split(" ");
            BlockPos pos = at(parts[1], parts[2], parts[3]);
            run(() -> interact(pos, parts[0].equals("attack")));
        } else if (command.matches("where \\S+ \\S+ \\S+")) {
            String[] parts = command.split(" ");
            BlockPos pos = at(parts[1], parts[2], parts[3]);
            run(() -> where(pos));
        } else if (command.matches("break \\S+ \\S+ \\S+")) {
            String[] parts = command.split(" ");
            run(() -> breakBlock(at(parts[1], parts[2], parts[3])));
        } else if (command.startsWith("chat ")) {
            String text = command.substring(5).strip();
            run(() -> player.connection.handleChat(new ServerboundChatPacket(text)));
        } else if (command.matches("click -?\\d+( [01])?|button \\d+")) {
            String[] parts = command.split(" ");
            run(() -> inMenu(parts[0].equals("button"), Integer.parseInt(parts[1]), parts.length > 2 ? Integer.parseInt(parts[2]) : 0));
        } else if (command.matches("send \\S+ \\d+")) {
            // A numbered button of the mod's screen for the open menu, as the mod's client sends it.
            String[] parts = command.split(" ");
            run(() -> send(parts[1], Integer.parseInt(parts[2])));
        } else if (command.matches("beacon \\S+( \\S+)?")) {
            // The powers the beacon screen's buttons pick, by effect id ("speed"), sent as its packet.
            String[] parts = command.split(" ");
            run(() -> {
                List<java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>>> powers = new ArrayList<>();
                for (String id : List.of(parts).subList(1, parts.length)) powers.add(java.util.Optional.of(BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(id))
                        .orElseThrow(() -> new IllegalArgumentException("no effect " + id))));
                player.connection.handleSetBeaconPacket(new net.minecraft.network.protocol.game.ServerboundSetBeaconPacket(
                        powers.get(0), powers.size() > 1 ? powers.get(1) : java.util.Optional.empty()));
            });
        } else if (command.equals("respawn")) {
            // The death screen's button: the client asks to respawn, as its packet does.
            run(() -> {
                player.connection.handleClientCommand(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(
                        net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
                ServerPlayer now = player.connection.player;
                OUT.println("server: " + (now.isDeadOrDying() ? "dead" : "alive at " + now.blockPosition().toShortString() + ", health " + now.getHealth() + "/" + now.getMaxHealth()));
            });
        } else {
            OUT.println("server: unknown input (use /command, tick N, hold ITEM [COUNT] [{DATA}], place BLOCK[STATE] X Y Z, fill BLOCK X Y Z X Y Z, summon ENTITY X Y Z [{DATA}], structure ID X Y Z, move X Y Z, look PITCH YAW, use [X Y Z], interact X Y Z, where X Y Z, attack X Y Z, break X Y Z, sign X Y Z TEXT, rename NAME, release, swap, drop [all], close, respawn, sneak on|off, keys [forward|backward|left|right|jump|sneak|sprint]..., glide [X Y Z], click SLOT [BUTTON], button N, send PAYLOAD N, beacon PRIMARY [SECONDARY], chat TEXT, leave, as NAME LINE" + (bedrock ? " or form ANSWER)" : ")"));
        }
        print();
    }

    /**
     * The player's client holds these keys from now on: it sends them (the input packet) and moves by them (its impulses,
     * forward and left positive). Riding a vehicle that jumps, letting go of jump sends the riding jump, at full charge.
     */
    private void keys(Input keys) {
        boolean released = player.getLastClientInput().jump() && !keys.jump();
        player.connection.handlePlayerInput(new ServerboundPlayerInputPacket(keys));
        player.xxa = (keys.left() ? 1 : 0) - (keys.right() ? 1 : 0);
        player.zza = (keys.forward() ? 1 : 0) - (keys.backward() ? 1 : 0);
        if (released && player.getControlledVehicle() instanceof net.minecraft.world.entity.PlayerRideableJumping vehicle && vehicle.canJump())
            player.connection.handlePlayerCommand(new net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket(player.getId(),
                    net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action.START_RIDING_JUMP, 100));
    }

    /** Puts a stack of the item in the player's main hand, with its custom data if given, as an operator's item command does. */
    private void hold(String id, int count, String data) {
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).orElseThrow(() -> new IllegalArgumentException("no item " + id));
        ItemStack stack = new ItemStack(item, count);
        if (data != null) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(Snbt.compound(data)));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        OUT.println("server: holding " + count + " " + BuiltInRegistries.ITEM.getKey(item) + (data == null ? "" : " " + data));
    }

    /**
     * Where a client's click on a block lands: on the face of the block's shape that most faces the player's eyes, among
     * those turned toward them and not hidden behind a full neighbour block, at that face's middle (the top face's middle
     * where none is).
     */
    static BlockHitResult click(net.minecraft.world.entity.player.Player player, BlockPos pos) {
        var level = player.level();
        var shape = level.getBlockState(pos).getShape(level, pos);
        AABB box = (shape.isEmpty() ? net.minecraft.world.phys.shapes.Shapes.block() : shape).bounds().move(pos);
        Vec3 eye = player.getEyePosition();
        Direction best = Direction.UP;
        double bestFacing = 0.0;
        for (Direction face : Direction.values()) {
            Vec3 middle = faceMiddle(box, face);
            Vec3 toEye = eye.subtract(middle);
            double facing = (toEye.x * face.getStepX() + toEye.y * face.getStepY() + toEye.z * face.getStepZ()) / Math.max(1.0E-9, toEye.length());
            double edge = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? box.max(face.getAxis()) - pos.get(face.getAxis()) - 1
                    : box.min(face.getAxis()) - pos.get(face.getAxis());
            boolean hidden = Math.abs(edge) < 1.0E-7 && level.getBlockState(pos.relative(face)).isSolidRender();
            if (facing > bestFacing && !hidden) {
                best = face;
                bestFacing = facing;
            }
        }
        return new BlockHitResult(faceMiddle(box, best), best, pos, false);
    }

    private static Vec3 faceMiddle(AABB box, Direction face) {
        Vec3 centre = box.getCenter();
        return switch (face) {
            case DOWN -> new Vec3(centre.x, box.minY, centre.z);
            case UP -> new Vec3(centre.x, box.maxY, centre.z);
            case NORTH -> new Vec3(centre.x, centre.y, box.minZ);
            case SOUTH -> new Vec3(centre.x, centre.y, box.maxZ);
            case WEST -> new Vec3(box.minX, centre.y, centre.z);
            case EAST -> new Vec3(box.maxX, centre.y, centre.z);
        };
    }

    /** The player uses the held item on, or attacks, the entity nearest the middle of a block, as the client's packet asks. */
    private void interact(BlockPos pos, boolean attack) {
        Vec3 middle = Vec3.atCenterOf(pos);
        Entity target = player.level().getEntities(player, new AABB(pos), Entity::isPickable).stream()
                .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(middle))).orElse(null);
        if (target == null) {
            OUT.println("server: no entity at " + pos.toShortString());
            return;
        }
        player.connection.handleInteract(attack ? ServerboundInteractPacket.createAttackPacket(target, player.isShiftKeyDown())
                : ServerboundInteractPacket.createInteractionPacket(target, player.isShiftKeyDown(), InteractionHand.MAIN_HAND, target.position()));
    }

    /**
     * An operator reads where an entity is (its Pos), and whether it wears a saddle and who rides it (its Passengers): the
     * one nearest the middle of a block, within 16 blocks, the player aside.
     */
    private void where(BlockPos pos) {
        Vec3 middle = Vec3.atCenterOf(pos);
        Entity found = player.level().getEntities(player, new AABB(pos).inflate(16), entity -> true).stream()
                .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(middle))).orElse(null);
        if (found == null) {
            OUT.println("server: no entity near " + pos.toShortString());
            return;
        }
        List<String> riders = found.getPassengers().stream().map(rider -> Printed.text(rider.getName())).toList();
        OUT.println(String.format(java.util.Locale.ROOT, "server: %s (entity %d) at %.3f, %.3f, %.3f", EntityType.getKey(found.getType()), found.getId(),
                found.getX(), found.getY(), found.getZ()) + (found instanceof net.minecraft.world.entity.Mob mob && mob.isSaddled() ? ", saddled" : "")
                + (riders.isEmpty() ? "" : ", carrying " + String.join(", ", riders)));
    }

    /** The player breaks a block: the client's packets for starting and finishing the break. */
    private void breakBlock(BlockPos pos) {
        BlockState before = player.level().getBlockState(pos);
        for (ServerboundPlayerActionPacket.Action action : List.of(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK))
            player.connection.handlePlayerAction(new ServerboundPlayerActionPacket(action, pos, Direction.UP, ++sequence));
        OUT.println("server: " + BuiltInRegistries.BLOCK.getKey(before.getBlock()) + " at " + pos.toShortString()
                + (player.level().getBlockState(pos) == before ? " stays" : " broken"));
    }

    /** Sets the block at a position, as an operator's setblock does. */
    private void place(String id, BlockPos pos) {
        BlockState state = state(id);
        player.level().setBlock(pos, state, Block.UPDATE_ALL);
        OUT.println("server: placed " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + pos.toShortString());
    }

    /** Sets every block of the box between two corners, as an operator's fill does. */
    private void fill(String id, BlockPos from, BlockPos to) {
        BlockState state = state(id);
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) player.level().setBlock(pos.immutable(), state, Block.UPDATE_ALL);
        OUT.println("server: filled " + from.toShortString() + " to " + to.toShortString() + " with " + BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /** A block's state, written as the game writes one: BLOCK or BLOCK[NAME=VALUE,...]. */
    private static BlockState state(String text) {
        return BlockState.CODEC.parse(JsonOps.INSTANCE, new JsonPrimitive(text)).getOrThrow(IllegalArgumentException::new);
    }

    /** Puts an entity at a position, loaded from its data if given, as an operator's summon does. */
    private void summon(String id, BlockPos pos, String data) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id)).orElseThrow(() -> new IllegalArgumentException("no entity " + id));
        ServerLevel level = player.level();
        Entity entity = EntityType.loadEntityRecursive(type, data == null ? new CompoundTag() : Snbt.compound(data), level, EntitySpawnReason.COMMAND, loaded -> {
            loaded.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, loaded.getYRot(), loaded.getXRot());
            return loaded;
        });
        if (entity == null || !level.addFreshEntity(entity)) throw new IllegalArgumentException("could not summon " + id);
        OUT.println("server: summoned " + EntityType.getKey(type) + " at " + pos.toShortString() + " (entity " + entity.getId() + ")");
    }

    /**
     * Starts a structure in the chunk of a position, as world generation would there on flat ground up to the position's
     * height: the structure picks its pieces, and the start is kept in that chunk, where the level's structure manager
     * looks; then its pieces are placed in every chunk they reach (StructureStart.placeInChunk).
     */
    private void structure(String id, BlockPos pos) {
        ServerLevel level = player.level();
        Structure structure = server.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOptional(Identifier.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("no structure " + id));
        ChunkPos chunk = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
        ChunkGenerator ground = new FlatLevelSource(level.getBiome(pos), List.of(new FlatLevelSource.Layer(Blocks.STONE, pos.getY() - level.getMinY())));
        StructureStart start = structure.generate(new Structure.GenerationContext(server.registryAccess(), ground, ground.getBiomeSource(),
                new RandomState(level.getSeed()), server.getStructureTemplateManager(), RandomSource.create(level.getSeed()), level.getSeed(), chunk, level));
        if (!start.isValid()) {
            OUT.println("server: " + id + " doesn't start in chunk " + chunk.x() + " " + chunk.z());
            return;
        }
        level.getChunk(chunk.x(), chunk.z()).setStartForStructure(structure, start);
        BoundingBox box = start.getBoundingBox();
        // The pieces are built as the game's placing of a structure does: each chunk the start reaches references it and
        // places the pieces that lie in it.
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        if (generator != null) generator.keepStart(chunk, structure, start);
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                ChunkPos reached = new ChunkPos(cx, cz);
                level.getChunk(cx, cz).addReferenceForStructure(structure, chunk.pack());
                start.placeInChunk(level, level.structureManager(), generator, RandomSource.create(level.getSeed() ^ reached.pack()),
                        new BoundingBox(reached.getMinBlockX(), level.getMinY(), reached.getMinBlockZ(), reached.getMaxBlockX(), level.getMaxY(), reached.getMaxBlockZ()), reached);
            }
        }
        OUT.println("server: started " + id + " in chunk " + chunk.x() + " " + chunk.z() + " (" + box.minX() + " " + box.minY() + " " + box.minZ()
                + " to " + box.maxX() + " " + box.maxY() + " " + box.maxZ() + ")");
    }

    /** A block position; "~" or "~N" counts from the player's block. */
    private BlockPos at(String x, String y, String z) {
        BlockPos here = player.blockPosition();
        return new BlockPos(coordinate(x, here.getX()), coordinate(y, here.getY()), coordinate(z, here.getZ()));
    }

    /** A block coordinate; "~" or "~N" counts from the player's block. */
    static int coordinate(String value, int here) {
        if (!value.startsWith("~")) return Integer.parseInt(value);
        return here + (value.length() == 1 ? 0 : Integer.parseInt(value.substring(1)));
    }

    /**
     * The Bedrock player answers the open form as Cumulus hands the answer on: a button's number for a simple form, a
     * JSON array of the values for a custom form, or "close" (nothing).
     */
    private void answer(String answer) {
        Form form = openForm;
        if (form == null) {
            OUT.println("server: no form is open");
            return;
        }
        openForm = null;
        run(() -> form.handleResponse(answer.isEmpty() || answer.equals("close") ? "null" : answer));
    }

    /** The other players and the player leave and the server stops, firing their events. */
    public void stop() {
        run(() -> {
            for (ServerHost other : others.values()) other.leave();
            leave();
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
        ServerHost host = new ServerHost(world, name, options.contains("--op"), options.contains("--bedrock"), options.contains("--vanilla"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            host.input(line);
            // The player's leave ends its input.
            if (line.strip().equals("leave")) break;
        }
        host.stop();
        System.exit(0);
    }

    /** Loads the mod into a dedicated server and makes its levels. */
    private static MinecraftServer dedicated(Path world, boolean bedrock) throws Exception {
        loadMods(world, bedrock);
        DedicatedServer dedicated = new DedicatedServer(world.toAbsolutePath());
        dedicated.initServer();
        return dedicated;
    }

    /** Makes the world folder, sets the game folder and creates the "main" entrypoints and calls onInitialize(). */
    static void loadMods(Path world, boolean bedrock) throws Exception {
        Files.createDirectories(world);
        if (System.getProperty("fabric.gameDir") == null) System.setProperty("fabric.gameDir", world.toAbsolutePath().getParent().toString());
        if (bedrock) bedrockMods();
        englishTexts();
        for (String entrypoint : entrypoints("main")) {
            ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
        }
        // Then, once, Fabric API's DefaultItemComponentEvents.MODIFY changes the registered items' default components.
        net.fabricmc.fabric.api.item.v1.DefaultItemComponentEvents.ModifyContext context = new net.fabricmc.fabric.api.item.v1.DefaultItemComponentEvents.ModifyContext();
        net.fabricmc.fabric.api.item.v1.DefaultItemComponentEvents.MODIFY.invoker().modify(context);
        BuiltInRegistries.ITEM.stream().forEach(item -> {
            net.minecraft.core.component.DataComponentMap.Builder builder = net.minecraft.core.component.DataComponentMap.builder().addAll(item.components());
            context.apply(item, builder);
            net.minecraft.core.component.DataComponentMap changed = builder.build();
            changed.keySet().forEach(type -> item.defaultComponents().put(type, changed.get(type)));
        });
    }

    /** The default language, as the game loads it with Fabric API: every mod's assets/<id>/lang/en_us.json (the game's own texts aren't had here). */
    static void englishTexts() throws java.io.IOException {
        java.util.Map<String, String> texts = new java.util.HashMap<>();
        for (net.fabricmc.loader.api.ModContainer mod : net.fabricmc.loader.api.FabricLoader.getInstance().getAllMods()) {
            try (java.io.InputStream in = ServerHost.class.getClassLoader().getResourceAsStream("assets/" + mod.getMetadata().getId() + "/lang/en_us.json")) {
                if (in == null) continue;
                com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject()
                        .entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
            }
        }
        net.minecraft.locale.Language.inject(net.minecraft.locale.Language.of(texts));
    }

    /**
     * Floodgate's and Geyser's stand-ins become mods: their fabric.mod.json files (in this jar under
     * standin/host/bedrock) join the mods Fabric Loader finds, before it first looks.
     */
    private static void bedrockMods() throws Exception {
        List<URL> mods = new ArrayList<>();
        for (String id : List.of("floodgate", "geyser-fabric")) {
            URL file = ServerHost.class.getResource("bedrock/" + id + "/fabric.mod.json");
            if (file == null) throw new IllegalStateException("No stand-in fabric.mod.json for " + id);
            mods.add(new URL(file, "."));
        }
        Thread.currentThread().setContextClassLoader(new URLClassLoader(mods.toArray(URL[]::new), Thread.currentThread().getContextClassLoader()));
    }

    /** The offline profile of a player name, as both hosts make it. */
    static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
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
        if (!printing) return;
        for (Packet<?> packet : connection.takeSentPackets()) {
            String shown = shown(packet);
            if (shown != null) OUT.println(prefix + shown.replace("\n", "\n" + prefix));
            if (session != null) run(() -> translate(packet));
        }
        if (session != null) printSession(session);
        if (session != null && !connection.isConnected()) endSession();
        if (bedrock) {
            List<Form> forms = GeyserApi.api().sentForms(player.getUUID());
            for (Form form : forms.subList(formsSeen, forms.size())) {
                printForm(form);
                openForm = form;
            }
            formsSeen = forms.size();
        }
    }

    /**
     * Geyser, the Bedrock player's client on the Java side, turns what the server sends into what its session is shown:
     * an entity added spawns in the session, one removed despawns.
     */
    private void translate(Packet<?> packet) {
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundAddEntityPacket add) {
            session.spawn(add.getId(), add.getUUID(), EntityType.getKey(add.getType()).toString());
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket remove) {
            remove.entityIds().forEach(session::despawn);
        }
    }

    /** What the Bedrock player's Geyser session was sent, one line each. */
    private void printSession(GeyserConnection shownTo) {
        for (String line : shownTo.takeSent()) OUT.println(prefix + "bedrock: " + line);
    }

    /** The line a packet to the player shows as, or null for the menus' contents. */
    static String shown(Packet<?> packet) {
        if (packet instanceof ClientboundSystemChatPacket chat) return chat.overlay() ? actionBar(Printed.text(chat.content())) : "chat: " + Printed.text(chat.content());
        if (packet instanceof ClientboundSetActionBarTextPacket bar) return actionBar(Printed.text(bar.text()));
        if (packet instanceof ClientboundSetTitleTextPacket title) return "title: " + Printed.text(title.text());
        if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) return "subtitle: " + Printed.text(subtitle.text());
        if (packet instanceof ClientboundSoundPacket sound) return "sound: " + sound.getSound().value().location();
        if (packet instanceof ClientboundDisconnectPacket disconnect) return "disconnect: " + Printed.text(disconnect.reason());
        if (packet instanceof ClientboundOpenScreenPacket menu) return "menu: " + Printed.text(menu.getTitle());
        // Fabric's attachment sync carries data the client's views read, not a message: not printed.
        if (packet instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof net.fabricmc.fabric.impl.attachment.sync.AttachmentSync.AttachmentSyncPayloadS2C) return null;
        if (packet instanceof ClientboundCustomPayloadPacket custom) return "payload: " + custom.payload().type().id();
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundEntityEventPacket event) return "entity event: " + event.getEventId() + " on entity " + event.getEntityId();
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket effect)
            return "effect: " + effect.getEffect().getRegisteredName() + " " + effect.getEffectAmplifier() + " (" + effect.getEffectDurationTicks() + " ticks) on entity " + effect.getEntityId();
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket effect)
            return "effect removed: " + effect.effect().getRegisteredName() + " on entity " + effect.entityId();
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket crack)
            return "block crack: " + crack.getPos().toShortString() + " stage " + crack.getProgress();
        String kind = packet.getClass().getSimpleName();
        if (kind.startsWith("ClientboundContainerSet") || kind.equals("ClientboundSetCursorItemPacket") || kind.equals("ClientboundBlockUpdatePacket")) return null;
        // Chunks as the player's view moves, and entities' synced data, are state the client keeps, not messages.
        if (kind.equals("ClientboundLevelChunkWithLightPacket") || kind.equals("ClientboundForgetLevelChunkPacket") || kind.equals("ClientboundSetEntityDataPacket")
                || kind.equals("ClientboundPlayerInfoUpdatePacket") || kind.equals("ClientboundSetObjectivePacket") || kind.equals("ClientboundSetDisplayObjectivePacket")
                || kind.equals("ClientboundSetScorePacket") || kind.equals("ClientboundResetScorePacket")
                || kind.equals("ClientboundBlockEntityDataPacket") || kind.equals("ClientboundMapItemDataPacket")) return null;
        return "packet: " + kind;
    }

    /** An action bar shows one line per line of its text (the context notice puts its risk line above the message). */
    private static String actionBar(String text) {
        List<String> lines = text.lines().filter(line -> !line.isBlank()).toList();
        return lines.isEmpty() ? "actionbar: " : String.join("\n", lines.stream().map(line -> "actionbar: " + line).toList());
    }

    private static void printForm(Form form) {
        OUT.println("form: " + form.title());
        if (form instanceof SimpleForm simple) {
            if (!simple.content().isBlank()) simple.content().lines().forEach(line -> OUT.println("  " + line));
            for (int i = 0; i < simple.buttons().size(); i++) OUT.println("  [" + i + "] " + simple.buttons().get(i));
        } else if (form instanceof CustomForm custom) {
            for (int i = 0; i < custom.elements().size(); i++) {
                CustomForm.Element element = custom.elements().get(i);
                String detail = switch (element.kind()) {
                    case "input" -> " = \"" + element.defaultText() + "\"";
                    case "toggle" -> " = " + element.defaultToggle();
                    case "slider" -> " = " + element.defaultNumber() + " (" + element.min() + " to " + element.max() + ")";
                    case "dropdown" -> " = " + element.defaultOption() + " " + element.options();
                    default -> "";
                };
                OUT.println("  (" + i + ") " + element.kind() + ": " + element.text() + detail);
            }
        }
    }

    /**
     * In the open menu the player clicks a slot (button 0 the left, 1 the right: pick up, place or swap) or one of the
     * menu's buttons, as the client's packet asks; an empty grid slot of a crafter clicked with nothing carried is toggled
     * off or on, as the crafter screen asks. Prints the stacks in the menu's slots and the one carried.
     */
    private void inMenu(boolean menuButton, int number, int mouse) {
        net.minecraft.world.inventory.AbstractContainerMenu menu = player.containerMenu;
        if (menuButton) player.connection.handleContainerButtonClick(new net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket(menu.containerId, number));
        else if (menu instanceof net.minecraft.world.inventory.CrafterMenu crafter && number >= 0 && number < 9 && !menu.getSlot(number).hasItem() && menu.getCarried().isEmpty())
            player.connection.handleContainerSlotStateChanged(new net.minecraft.network.protocol.game.ServerboundContainerSlotStateChangedPacket(number, menu.containerId, crafter.isSlotDisabled(number)));
        else player.connection.handleContainerClick(new net.minecraft.network.protocol.game.ServerboundContainerClickPacket(menu.containerId, menu.getStateId(),
                (short) number, (byte) mouse, net.minecraft.world.inventory.ContainerInput.PICKUP));
        List<String> stacks = new ArrayList<>();
        for (net.minecraft.world.inventory.Slot slot : menu.slots)
            if (slot.hasItem()) stacks.add("[" + slot.index + "] " + slot.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(slot.getItem().getItem()) + details(slot.getItem()));
        ItemStack carried = menu.getCarried();
        OUT.println("server: menu " + (stacks.isEmpty() ? "empty" : String.join(", ", stacks)) + "; carrying "
                + (carried.isEmpty() ? "nothing" : carried.getCount() + " " + BuiltInRegistries.ITEM.getKey(carried.getItem()) + details(carried))
                + (menu instanceof net.minecraft.world.inventory.AnvilMenu anvil ? "; cost " + anvil.getCost() + ", levels " + player.experienceLevel : "")
                + (menu instanceof net.minecraft.world.inventory.EnchantmentMenu table ? "; costs " + java.util.Arrays.toString(table.costs) + ", levels " + player.experienceLevel : "")
                + (menu instanceof net.minecraft.world.inventory.CrafterMenu crafter ? "; slots off " + java.util.stream.IntStream.range(0, 9).filter(crafter::isSlotDisabled).boxed().toList() : ""));
    }

    /**
     * The mod's screens answer a button with their payload: the open menu's id, the ticket the menu shows (the custom data
     * "ticket" of the slot that carries it) and the button's number, written through the payload's codec; the server's
     * receiver takes it as from this player.
     */
    @SuppressWarnings("unchecked")
    private <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> void send(String id, int button) {
        var type = new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<T>(Identifier.parse(id));
        var codec = (net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T>)
                net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.serverboundPlay().get(type);
        ServerPlayNetworking.PlayPayloadHandler<T> receiver = ServerPlayNetworking.getReceiver(type);
        if (codec == null || receiver == null) throw new IllegalArgumentException("no payload " + id);
        var menu = player.containerMenu;
        String ticket = menu.slots.stream().map(slot -> slot.getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("ticket", ""))
                .filter(value -> !value.isEmpty()).findFirst().orElseThrow(() -> new IllegalStateException("the open menu shows no ticket"));
        var buffer = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), server.registryAccess());
        buffer.writeVarInt(menu.containerId);
        buffer.writeUUID(java.util.UUID.fromString(ticket));
        buffer.writeVarInt(button);
        receiver.receive(codec.decode(buffer), new ServerPlayNetworking.Context(server, player, payload -> ServerPlayNetworking.send(player, payload)));
    }

    /** What a menu's stack carries beyond its item and count: wear, name, enchantments, potion and custom data. */
    private static String details(ItemStack stack) {
        List<String> parts = new ArrayList<>();
        if (stack.isDamageableItem() && stack.getDamageValue() > 0) parts.add("damage " + stack.getDamageValue() + "/" + stack.getMaxDamage());
        if (stack.has(DataComponents.CUSTOM_NAME)) parts.add("name \"" + Printed.text(stack.get(DataComponents.CUSTOM_NAME)) + "\"");
        for (var type : List.of(DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS)) {
            var enchantments = stack.get(type);
            if (enchantments != null && !enchantments.isEmpty()) parts.add(enchantments.entrySet().stream()
                    .map(entry -> entry.getKey().getRegisteredName() + " " + entry.getIntValue()).collect(java.util.stream.Collectors.joining(", ", "enchantments ", "")));
        }
        var potion = stack.get(DataComponents.POTION_CONTENTS);
        if (potion != null && potion.potion().isPresent()) parts.add("potion " + potion.potion().get().getRegisteredName());
        if (stack.has(DataComponents.CUSTOM_DATA)) parts.add("data " + stack.get(DataComponents.CUSTOM_DATA));
        var lore = stack.get(DataComponents.LORE);
        if (lore != null && !lore.lines().isEmpty()) parts.add("lore \"" + String.join(" / ", lore.lines().stream().map(Printed::text).toList()) + "\"");
        return parts.isEmpty() ? "" : " {" + String.join("; ", parts) + "}";
    }
}
