// Stand-in for the game's part in starting the mod's client: runs the "main" and "client" entrypoints, plays on the server host started in the same process (singleplayer's integrated server) and drives the client from stdin.
package standin.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.impl.attachment.sync.AttachmentSync;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLGamepad;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLJoystick;
import org.lwjgl.sdl.SDL_VirtualJoystickDesc;
import org.lwjgl.system.MemoryStack;

/**
 * Usage: ClientHost PLAYER [WORLD_FOLDER] [--op] [--named-map]. Reads from standard input: "/command" typed in chat, "tick N",
 * "key NAME", "keys", "screen", "click TEXT [right]", "slot N [right|middle|BUTTON]", "close", "hud", "type TEXT", "use [X Y Z]" through the
 * client's game mode, "sneak on|off" (the sneak key held), "pad BUTTON" (a gamepad's button), the operator's world setup of the
 * server host ("hold", "place", "fill", "summon", "structure", "move", "swap", "look PITCH YAW") and "as NAME LINE" (a second player); prints what the server sends
 * the player and what the screen, the HUD (with the tab list while "key playerlist" holds it) or the level's frame draws.
 */
public class ClientHost {
    /** Escape, the key that closes a screen. */
    private static final int ESCAPE = 256;
    /** The operator's world setup, done by the integrated server host. */
    private static final Pattern OPERATOR = Pattern.compile("(hold|place|fill|summon|structure|move|look|break|as) .*|swap");

    private final Minecraft mc;
    private final ServerHost server;
    /** The client's side of the connection to the integrated server: what the client sends. */
    private final Connection connection = new Connection();
    /** The gamepad the "pad" verb plugged in (SDL's virtual joystick, opened to set its buttons) and its id; 0 until then. */
    private long pad;
    private int padId;

    /** Starts the integrated server in the world folder, joins the player to it and the client to the player. */
    private ClientHost(Minecraft mc, Path world, String name, boolean op, boolean namedMap) {
        this.mc = mc;
        GameProfile profile = ServerHost.profile(name);
        IntegratedServer integrated = new IntegratedServer(world.toAbsolutePath(), profile);
        integrated.initServer();
        server = new ServerHost(integrated, CommandRegistrationCallback.Environment.INTEGRATED, name, op, false, false, new Configuring(namedMap));
        // A join the server refused (printed) leaves the client out of any world.
        if (!server.gone()) join(profile);
        exchange();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("fabric.env", "client");
        List<String> options = List.of(args).stream().filter(arg -> arg.startsWith("--")).toList();
        List<String> rest = List.of(args).stream().filter(arg -> !arg.startsWith("--")).toList();
        String name = rest.isEmpty() ? "Jugador" : rest.get(0);
        Path world = rest.size() > 1 ? Path.of(rest.get(1)) : Files.createTempDirectory("forest-host").resolve("world");
        // The loader runs the "main" entrypoints on a client too, before the "client" ones.
        ServerHost.loadMods(world, false);
        for (String entrypoint : ServerHost.entrypoints("client")) {
            attempt(() -> ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient());
        }
        Minecraft mc = Minecraft.getInstance();
        // The client's resource manager reads every mod's assets/, as the game's client reads the mods' resource packs.
        mc.setResourceManager(net.minecraft.server.packs.resources.ResourceManager.of(net.minecraft.server.packs.PackType.CLIENT_RESOURCES,
                net.minecraft.server.DataPackLoader.packs(net.minecraft.server.packs.PackType.CLIENT_RESOURCES)));
        // The client loads its resources: the item models are baked.
        attempt(() -> mc.getModelManager().onResourceManagerReload(mc.getResourceManager()));
        attempt(() -> ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc));
        ClientHost host = new ClientHost(mc, world, name, options.contains("--op"), options.contains("--named-map"));
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.strip();
            if (!command.isEmpty() && !command.startsWith("#")) host.input(command);
            System.out.flush();
        }
        host.stop();
        System.out.flush();
        System.exit(0);
    }

    /**
     * The client while the integrated server configures the connection: it registers Fabric API's registry sync channel
     * and the channels of its configuration receivers, which take the payloads the server sends and answer; a pushed pack
     * goes to the client's listener. Prints what arrives and what the client answers.
     */
    private final class Configuring implements ServerHost.ConfigurationClient {
        private static final String NAMED_MAP = "dev.braritec.rpg.network.CrossLoaderRegistryPayload";
        private static final String MANIFEST = "dev.braritec.rpg.network.CrossLoaderRegistryManifest";
        private final net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl listener =
                new net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl(mc, connection);
        /** The mod's client on another loader (--named-map): it takes the mod's named registry map instead of Fabric's registry sync. */
        private final boolean namedMap;

        Configuring(boolean namedMap) {
            this.namedMap = namedMap;
        }

        @Override
        public java.util.Set<Identifier> channels() {
            java.util.Set<Identifier> channels = new java.util.HashSet<>(net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking.getGlobalReceivers());
            if (!namedMap) channels.add(net.fabricmc.fabric.impl.registry.sync.packet.RegistrySyncPayload.ID.id());
            else attempt(() -> channels.add(((net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?>) Class.forName(NAMED_MAP).getField("TYPE").get(null)).id()));
            return channels;
        }

        @Override
        public List<Packet<?>> receive(Packet<?> packet) {
            String shown = ServerHost.shown(packet);
            if (shown != null) System.out.println(shown);
            if (namedMap && packet instanceof ClientboundCustomPayloadPacket custom && custom.payload().getClass().getName().equals(NAMED_MAP))
                attempt(() -> connection.send(new ServerboundCustomPayloadPacket(acknowledge(custom.payload()))));
            else if (packet instanceof ClientboundCustomPayloadPacket custom) listener.handleCustomPayload(custom);
            else if (packet instanceof net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket push) listener.handleResourcePackPush(push);
            List<Packet<?>> answers = connection.takeSentPackets();
            for (Packet<?> answer : answers) {
                if (answer instanceof ServerboundCustomPayloadPacket custom) System.out.println("sent: payload: " + custom.payload().type().id());
                else if (answer instanceof net.minecraft.network.protocol.common.ServerboundResourcePackPacket pack) System.out.println("sent: resource pack " + pack.id() + ": " + pack.action());
            }
            return answers;
        }

        /**
         * The named map read as the mod reads it (CrossLoaderRegistryManifest.decode) and compared with the client's own
         * registries (its capture): accepted where every registry and the block states match, else the ones that differ.
         */
        private net.minecraft.network.protocol.common.custom.CustomPacketPayload acknowledge(Object payload) throws ReflectiveOperationException {
            Class<?> manifest = Class.forName(MANIFEST);
            boolean accepted;
            String detail;
            try {
                Object received = manifest.getMethod("decode", byte[].class).invoke(null, payload.getClass().getMethod("data").invoke(payload));
                Object own = manifest.getMethod("capture").invoke(null);
                Map<?, ?> theirs = (Map<?, ?>) manifest.getMethod("registries").invoke(received);
                Map<?, ?> mine = (Map<?, ?>) manifest.getMethod("registries").invoke(own);
                List<String> differing = new ArrayList<>();
                for (Object registry : (List<?>) manifest.getField("REGISTRIES").get(null))
                    if (!java.util.Objects.equals(theirs.get(registry), mine.get(registry))) differing.add(String.valueOf(registry));
                List<?> states = (List<?>) manifest.getMethod("blockStates").invoke(received);
                if (!states.equals(manifest.getMethod("blockStates").invoke(own))) differing.add("block states");
                accepted = differing.isEmpty();
                detail = accepted ? theirs.size() + " registries, " + states.size() + " block states" : "differs: " + String.join(", ", differing);
            } catch (java.lang.reflect.InvocationTargetException unreadable) {
                accepted = false;
                detail = String.valueOf(unreadable.getCause().getMessage());
            }
            return (net.minecraft.network.protocol.common.custom.CustomPacketPayload) Class.forName("dev.braritec.rpg.network.CrossLoaderRegistryAckPayload")
                    .getConstructor(boolean.class, String.class).newInstance(accepted, detail.length() > 256 ? detail.substring(0, 256) : detail);
        }

        @Override
        public Component closed() {
            if (connection.isConnected()) return null;
            System.out.println("client disconnect: " + Printed.text(connection.getDisconnectReason()));
            return connection.getDisconnectReason();
        }
    }

    /** The client joins the world as the player the server placed: its level, packet listener, game mode and local player. */
    private void join(GameProfile profile) {
        ClientPacketListener listener = new ClientPacketListener(mc, connection);
        // As the login packet tells it, the client's level is the dimension the player is in, of that dimension's type; the
        // client's registries are those the integrated server synchronises to it.
        net.minecraft.network.protocol.game.CommonPlayerSpawnInfo spawn = server.player().createCommonSpawnInfo(server.player().level());
        ClientLevel level = new ClientLevel(listener, spawn.dimension(), spawn.dimensionType(), server.server().registryAccess());
        mc.level = level;
        mc.setConnection(listener);
        mc.gameMode = new MultiPlayerGameMode(mc);
        mc.player = new LocalPlayer(mc, level, listener, profile.id(), profile.name());
        // The login packet gives the client its player's entity id, under which the server names it.
        mc.player.setId(server.player().getId());
        level.addFreshEntity(mc.player);
        placed();
        System.out.println("joined: " + profile.name());
    }

    /** Runs one line of input and passes what it sent both ways; prints the screen when it changed. */
    private void input(String line) {
        if (!OPERATOR.matcher(line).matches()) System.out.println("> " + line);
        Screen before = mc.gui.screen();
        attempt(() -> run(line));
        exchange();
        if (mc.gui.screen() != before && !line.equals("screen")) printScreen();
    }

    private void run(String line) throws ReflectiveOperationException {
        if (line.startsWith("/")) {
            // Typed in chat: the client sends the command, without its slash, to the server.
            if (mc.getConnection() == null) throw new IllegalStateException("not in a world");
            mc.getConnection().sendCommand(line.substring(1));
            return;
        }
        if (OPERATOR.matcher(line).matches()) {
            // The operator's setup runs on the integrated server, which prints the line; a move puts the player there.
            server.input(line);
            placed();
            return;
        }
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tick" -> {
                int count = arg.isEmpty() ? 1 : Integer.parseInt(arg);
                for (int i = 0; i < count; i++) tick();
                System.out.println("server: tick " + server.server().getTickCount());
            }
            // The player list key stays held, so the next hud shows the tab list.
            case "key" -> {
                if (keyMapping(arg) == mc.options.keyPlayerList) mc.options.keyPlayerList.setDown(true);
                else press(keyMapping(arg));
            }
            // The sneak key held down on the keyboard (or let go) for the ticks that follow, from this one on.
            case "sneak" -> {
                if (!arg.matches("on|off")) throw new IllegalArgumentException("sneak on|off");
                KeyEvent shift = new KeyEvent(mc.options.keyShift.getKey().getValue(), 0, 0);
                mc.keyboardHandler.keyPress(mc.getWindow().handle(), arg.equals("on") ? 1 : 0, shift);
                tick();
            }
            case "pad" -> pad(arg);
            case "keys" -> allKeyMappings().forEach(mapping -> System.out.println("key: " + mapping.getName()));
            case "screen" -> printScreen();
            case "click" -> click(arg.replaceFirst(" right$", ""), arg.endsWith(" right") ? 1 : 0);
            case "slot" -> {
                String[] slot = arg.split(" ");
                int button = slot.length < 2 ? 0 : switch (slot[1]) {
                    case "right" -> 1;
                    case "middle" -> 2;
                    default -> Integer.parseInt(slot[1]);
                };
                // The mouse presses the button over slot N of the open container screen, which clicks the slot (mouseClicked,
                // slotClicked) or handles the button; with no container screen open, the click goes to the open menu as sent.
                if (mc.gui.screen() instanceof AbstractContainerScreen<?>) clickSlot(Integer.parseInt(slot[0]), button);
                else if (button < 2) mc.gameMode.handleContainerInput(mc.player.containerMenu.containerId, Integer.parseInt(slot[0]), button, ContainerInput.PICKUP, mc.player);
            }
            case "use" -> {
                // A right click through Minecraft.startUseItem, at what the player looks at (picked in the last tick), or
                // with the mouse on the given block.
                if (!arg.isEmpty()) {
                    String[] xyz = arg.split(" ");
                    BlockPos here = mc.player.blockPosition();
                    BlockPos pos = new BlockPos(ServerHost.coordinate(xyz[0], here.getX()), ServerHost.coordinate(xyz[1], here.getY()), ServerHost.coordinate(xyz[2], here.getZ()));
                    mc.hitResult = ServerHost.click(mc.player, pos);
                }
                mc.startUseItem();
            }
            case "close" -> {
                if (mc.gui.screen() == null) throw new IllegalStateException("no screen is open");
                KeyEvent escape = new KeyEvent(ESCAPE, 0, 0);
                mc.keyboardHandler.keyPress(mc.getWindow().handle(), 1, escape);
                mc.keyboardHandler.keyPress(mc.getWindow().handle(), 0, escape);
            }
            case "hud" -> printHud();
            // The death screen's respawn button: the client asks the server to respawn it.
            case "respawn" -> mc.getConnection().send(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(
                    net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
            case "type" -> {
                // Typed on the keyboard, one character at a time, into the focused text box of the open screen.
                if (mc.gui.screen() == null) throw new IllegalStateException("no screen is open");
                arg.codePoints().forEach(c -> mc.keyboardHandler.charTyped(mc.getWindow().handle(), new CharacterEvent(c, 0)));
            }
            default -> throw new IllegalArgumentException("unknown verb: " + parts[0] + " (/command, tick N, key NAME, keys, screen, click TEXT [right], slot N [right|middle|BUTTON], close, hud, type TEXT, use [X Y Z], respawn,"
                    + " sneak on|off, pad BUTTON, hold, place, fill, summon, structure, move, swap, look PITCH YAW, as NAME LINE)");
        }
    }

    /** The client's player takes the position the server holds for it, as the server's position packet tells it. */
    private void placed() {
        ServerPlayer player = server.player();
        mc.player.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
    }

    /** One tick of the integrated server, then one frame of the client with its tick, passing what each sent. */
    private void tick() {
        attempt(() -> server.server().processPacketsAndTick(true));
        exchange();
        attempt(() -> mc.runTick(true));
        exchange();
    }

    /**
     * Presses a bound key on the keyboard for one tick. A key with nothing bound can't be pressed on the keyboard; it is
     * held down as the player's own binding would hold it.
     */
    private void press(KeyMapping mapping) {
        InputConstants.Key key = mapping.getKey();
        if (mapping.isUnbound() || key.getType() != InputConstants.Type.KEYBOARD) {
            mapping.setDown(true);
            tick();
            mapping.setDown(false);
            return;
        }
        KeyEvent event = new KeyEvent(key.getValue(), 0, 0);
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), 1, event);
        tick();
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), 0, event);
    }

    /**
     * A game controller's button (SDL's name for it: a, b, x, y, back, start, dpup...) pressed for one frame and let go at
     * the next. The first use plugs in a gamepad (SDL's virtual one). Before the press, frames pass in real time until the
     * game has opened the pad and at least 250 ms since the line began, as a hand takes moving from keyboard and mouse to the pad.
     */
    private void pad(String name) {
        int button = SDLGamepad.SDL_GetGamepadButtonFromString(name);
        if (button < 0) throw new IllegalArgumentException("no gamepad button " + name);
        if (pad == 0) {
            if (!SDLInit.SDL_InitSubSystem(SDLInit.SDL_INIT_GAMEPAD)) throw new IllegalStateException(SDLError.SDL_GetError());
            try (MemoryStack stack = MemoryStack.stackPush()) {
                SDL_VirtualJoystickDesc desc = SDL_VirtualJoystickDesc.calloc(stack);
                SDLJoystick.SDL_INIT_INTERFACE(desc);
                desc.type((short) SDLJoystick.SDL_JOYSTICK_TYPE_GAMEPAD).naxes((short) SDLGamepad.SDL_GAMEPAD_AXIS_COUNT)
                        .nbuttons((short) SDLGamepad.SDL_GAMEPAD_BUTTON_COUNT).name(stack.UTF8("Gamepad"));
                padId = SDLJoystick.SDL_AttachVirtualJoystick(desc);
            }
            pad = padId == 0 ? 0 : SDLJoystick.SDL_OpenJoystick(padId);
            if (pad == 0) throw new IllegalStateException(SDLError.SDL_GetError());
        }
        long start = System.nanoTime();
        while (System.nanoTime() - start < 250_000_000L || SDLGamepad.SDL_GetGamepadFromID(padId) == 0) {
            if (System.nanoTime() - start > 5_000_000_000L) throw new IllegalStateException("the game opened no gamepad");
            frame();
            java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L);
        }
        SDLJoystick.SDL_SetJoystickVirtualButton(pad, button, true);
        frame();
        SDLJoystick.SDL_SetJoystickVirtualButton(pad, button, false);
        frame();
    }

    /** One frame of the client without a game tick (the game polls its controllers at the frame's start). */
    private void frame() {
        attempt(() -> mc.runTick(false));
        exchange();
    }

    /**
     * The connection between the client and the integrated server: what either side sent reaches the other, until
     * neither sends more. The server handles what arrives, and runs the tasks queued for it, as it does between ticks.
     */
    private void exchange() {
        for (int round = 0; round < 100; round++) {
            List<Packet<?>> up = connection.takeSentPackets();
            for (Packet<?> packet : up) attempt(() -> serverbound(packet));
            attempt(() -> server.server().runAllTasks());
            List<Packet<?>> down = server.connection().takeSentPackets();
            for (Packet<?> packet : down) attempt(() -> clientbound(packet));
            attempt(mc::runTasks);
            if (up.isEmpty() && down.isEmpty()) return;
        }
    }

    /** A packet from the client, handled by the server's listener of the player; a payload goes to the server's receiver. */
    private void serverbound(Packet<?> packet) {
        ServerPlayer player = server.player();
        ServerGamePacketListenerImpl listener = player.connection;
        if (listener == null || !listener.isAcceptingMessages()) return;
        if (packet instanceof ServerboundCustomPayloadPacket custom) serverReceive(custom.payload(), player);
        else if (packet instanceof ServerboundChatCommandPacket command) listener.handleChatCommand(command);
        else if (packet instanceof ServerboundContainerClickPacket click) listener.handleContainerClick(click);
        else if (packet instanceof ServerboundContainerButtonClickPacket click) listener.handleContainerButtonClick(click);
        else if (packet instanceof ServerboundContainerClosePacket close) listener.handleContainerClose(close);
        else if (packet instanceof ServerboundUseItemPacket use) listener.handleUseItem(use);
        else if (packet instanceof ServerboundUseItemOnPacket use) listener.handleUseItemOn(use);
        else if (packet instanceof ServerboundSetBeaconPacket beacon) listener.handleSetBeaconPacket(beacon);
        else if (packet instanceof net.minecraft.network.protocol.game.ServerboundPlayerInputPacket input) listener.handlePlayerInput(input);
        else if (packet instanceof net.minecraft.network.protocol.game.ServerboundClientCommandPacket command) listener.handleClientCommand(command);
        else if (packet instanceof net.minecraft.network.protocol.game.ServerboundRenameItemPacket rename) listener.handleRenameItem(rename);
    }

    /** A packet from the server, printed as the player sees it and handled by the client's listener; a payload goes to the client's receiver. */
    private void clientbound(Packet<?> packet) {
        if (packet instanceof ClientboundBundlePacket bundle) {
            for (Packet<?> part : bundle.subPackets()) clientbound(part);
            return;
        }
        String shown = ServerHost.shown(packet);
        if (shown != null && !shown.startsWith("packet: ")) System.out.println(shown);
        // A boss bar the server shows the player, as the client's boss overlay takes it.
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundBossEventPacket boss) boss.dispatch(new net.minecraft.network.protocol.game.ClientboundBossEventPacket.Handler() {
            @Override
            public void add(java.util.UUID id, Component name, float progress, net.minecraft.world.BossEvent.BossBarColor color, net.minecraft.world.BossEvent.BossBarOverlay overlay,
                    boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
                System.out.println("boss bar: " + Printed.text(name) + " " + Math.round(progress * 100) + "%");
            }

            @Override
            public void remove(java.util.UUID id) {
                System.out.println("boss bar removed");
            }
        });
        ClientPacketListener listener = mc.getConnection();
        if (listener == null) return;
        if (packet instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof AttachmentSync.AttachmentSyncPayloadS2C sync) sync.apply(mc.level);
        else if (packet instanceof ClientboundCustomPayloadPacket custom) clientReceive(custom.payload());
        else if (packet instanceof ClientboundAddEntityPacket add) listener.handleAddEntity(add);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetObjectivePacket objective) listener.handleAddObjective(objective);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket display) listener.handleSetDisplayObjective(display);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetScorePacket score) listener.handleSetScore(score);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundResetScorePacket score) listener.handleResetScore(score);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket info) listener.handlePlayerInfoUpdate(info);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket data) listener.handleSetEntityData(data);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket effect) listener.handleUpdateMobEffect(effect);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket effect) listener.handleRemoveMobEffect(effect);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket crack) listener.handleBlockDestruction(crack);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket advancements) listener.handleUpdateAdvancementsPacket(advancements);
        else if (packet instanceof ClientboundRemoveEntitiesPacket remove) listener.handleRemoveEntities(remove);
        else if (packet instanceof ClientboundOpenScreenPacket open) listener.handleOpenScreen(open);
        else if (packet instanceof ClientboundContainerSetContentPacket content) listener.handleContainerContent(content);
        else if (packet instanceof ClientboundContainerSetSlotPacket slot) listener.handleContainerSetSlot(slot);
        else if (packet instanceof ClientboundContainerSetDataPacket data) listener.handleContainerSetData(data);
        else if (packet instanceof ClientboundSetCursorItemPacket cursor) listener.handleSetCursorItem(cursor);
        else if (packet instanceof ClientboundContainerClosePacket close) listener.handleContainerClose(close);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket chunk) listener.handleLevelChunkWithLight(chunk);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket forget) listener.handleForgetLevelChunk(forget);
        else if (packet instanceof ClientboundBlockUpdatePacket block) listener.handleBlockUpdate(block);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket data) listener.handleBlockEntityData(data);
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundMapItemDataPacket map) listener.handleMapItemData(map);
        else if (packet instanceof ClientboundGameEventPacket event) listener.handleGameEvent(event);
        else if (packet instanceof ClientboundDisconnectPacket disconnect) leave(disconnect.reason());
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundRespawnPacket respawn) {
            // The client's level becomes the new dimension's; the player then stands where the teleport put it, as the server's position packet tells it.
            listener.handleRespawn(respawn);
            placed();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void serverReceive(T payload, ServerPlayer player) {
        ServerPlayNetworking.PlayPayloadHandler<T> receiver = ServerPlayNetworking.getReceiver((CustomPacketPayload.Type<T>) payload.type());
        if (receiver != null) receiver.receive(payload, new ServerPlayNetworking.Context(player.level().getServer(), player, reply -> ServerPlayNetworking.send(player, reply)));
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void clientReceive(T payload) {
        ClientPlayNetworking.PlayPayloadHandler<T> receiver = ClientPlayNetworking.getReceiver((CustomPacketPayload.Type<T>) payload.type());
        if (receiver != null) receiver.receive(payload, new ClientPlayNetworking.Context(mc, mc.player, ClientPlayNetworking::send));
    }

    /** The client leaves the world: Fabric's disconnect event, then the world goes. */
    private void leave(Component reason) {
        ClientPacketListener listener = mc.getConnection();
        if (listener == null) return;
        attempt(() -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, mc));
        mc.disconnectFromWorld(reason);
    }

    /** At end of input the client leaves the world, the integrated server stops and the game closes. */
    private void stop() {
        exchange();
        leave(Component.translatable("disconnect.quitting"));
        server.stop();
        attempt(mc::close);
    }

    private List<KeyMapping> allKeyMappings() {
        List<KeyMapping> mappings = new ArrayList<>(KeyMappingHelper.keyMappings());
        for (KeyMapping mapping : mc.options.keyMappings) if (!mappings.contains(mapping)) mappings.add(mapping);
        return mappings;
    }

    private KeyMapping keyMapping(String name) {
        for (KeyMapping mapping : allKeyMappings()) {
            if (mapping.getName().equals(name) || mapping.getName().endsWith("." + name)) return mapping;
        }
        throw new IllegalArgumentException("no key mapping named " + name);
    }

    /**
     * Moves the mouse to the middle of the widget showing the text and clicks its left button there. Where several
     * visible widgets show it (a menu's row and the action button of the selected row), the one added last. Where no
     * widget shows it, the mouse clicks where the screen draws the text (a creative tab, a gallery card), as a user
     * clicks what they see.
     */
    private void click(String text, int button) {
        Screen screen = mc.gui.screen();
        if (screen == null) throw new IllegalStateException("no screen is open");
        AbstractWidget found = null;
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage() != null && Printed.text(widget.getMessage()).equals(text)
                    && (found == null || !found.visible || widget.visible)) found = widget;
        }
        double x;
        double y;
        if (found == null) {
            int[] drawn = drawnAt(screen, text);
            if (drawn == null) throw new IllegalArgumentException("no button or text " + text + " on " + screen.getClass().getSimpleName());
            x = drawn[0] + 2;
            y = drawn[1] + 4;
        } else {
            if (!found.active || !found.visible) throw new IllegalStateException("the button " + text + " is inactive");
            x = found.getX() + found.getWidth() / 2.0;
            y = found.getY() + found.getHeight() / 2.0;
        }
        mouse(x, y, button);
    }

    /**
     * Moves the mouse to the middle of slot N where the open container screen draws it (from the corner it keeps in
     * leftPos and topPos) and presses the button there.
     */
    private void clickSlot(int index, int button) throws ReflectiveOperationException {
        if (!(mc.gui.screen() instanceof AbstractContainerScreen<?> screen)) throw new IllegalStateException("no container screen is open");
        Slot slot = screen.getMenu().slots.get(index);
        Field left = AbstractContainerScreen.class.getDeclaredField("leftPos");
        Field top = AbstractContainerScreen.class.getDeclaredField("topPos");
        left.setAccessible(true);
        top.setAccessible(true);
        mouse(left.getInt(screen) + slot.x + 8, top.getInt(screen) + slot.y + 8, button);
    }

    /** Moves the mouse to the point of the screen and clicks the button there. */
    private void mouse(double x, double y, int button) {
        long window = mc.getWindow().handle();
        int scale = mc.getWindow().getGuiScale();
        x *= scale;
        y *= scale;
        mc.mouseHandler.onMove(window, x, y, x - mc.mouseHandler.xpos(), y - mc.mouseHandler.ypos());
        mc.mouseHandler.onButton(window, new MouseButtonInfo(button, 0), 1);
        mc.mouseHandler.onButton(window, new MouseButtonInfo(button, 0), 0);
    }

    /** Where the screen, rendered as the game's frame does, first draws the text or a button showing it; null where it draws none. */
    private static int[] drawnAt(Screen screen, String text) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderStateWithTooltipAndSubtitles(graphics, -1, -1, 0.0F);
        for (String drawn : graphics.drawn()) {
            String[] fields = drawn.split(" ", 3);
            // A button drawn by a part of the screen that is not one of its widgets (the recipe book's tabs) shows "[TEXT]".
            if (fields[0].equals("text") && fields.length > 2 && (fields[2].equals(text) || fields[2].equals("[" + text + "]"))) {
                String[] xy = fields[1].split(",");
                return new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
            }
        }
        return null;
    }

    /** Renders the open screen as the game's frame does and prints what it drew. */
    private void printScreen() {
        Screen screen = mc.gui.screen();
        if (screen == null) {
            System.out.println("screen: none");
            return;
        }
        System.out.println("screen: " + screen.getClass().getSimpleName());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        // Drawn with the mouse where it was last moved (over a slot clicked, it shows the slot's tooltip).
        int scale = mc.getWindow().getGuiScale();
        int mouseX = (int) (mc.mouseHandler.xpos() / scale);
        int mouseY = (int) (mc.mouseHandler.ypos() / scale);
        attempt(() -> screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, 0.0F));
        List<String> labels = new ArrayList<>();
        for (Object renderable : screen.renderables()) {
            if (renderable instanceof Button button && button.visible && button.getMessage() != null) labels.add("[" + Printed.text(button.getMessage()) + "]");
        }
        for (String drawn : graphics.drawn()) {
            String[] fields = drawn.split(" ", 3);
            String kind = fields[0];
            String value = fields.length > 2 ? fields[2] : "";
            if (kind.equals("text")) System.out.println(labels.remove(value) ? "button: " + value : "text: " + value);
            else if (kind.equals("tooltip") || kind.equals("item")) System.out.println(kind + ": " + value);
            else if (kind.equals("map")) System.out.println("map: " + fields[1] + " " + value);
        }
    }

    private void printHud() {
        DeltaTracker delta = new DeltaTracker(1.0F);
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();
        for (Map.Entry<Identifier, HudElement> element : HudElementRegistry.elements().entrySet()) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(width, height);
            attempt(() -> element.getValue().extractRenderState(graphics, delta));
            List<String> texts = new ArrayList<>();
            for (String drawn : graphics.drawn()) {
                String[] fields = drawn.split(" ", 3);
                if ((fields[0].equals("text") || fields[0].equals("item")) && fields.length > 2) texts.add(fields[0] + ": " + fields[2]);
            }
            if (texts.isEmpty()) continue;
            System.out.println("hud: " + element.getKey());
            texts.forEach(text -> System.out.println("  " + text));
        }
        // While the player list key is held, the tab list; the key is let go after.
        if (mc.options.keyPlayerList.isDown()) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(width, height);
            attempt(() -> mc.gui.getTabList().extractRenderState(graphics, width, mc.level.getScoreboard(), null));
            System.out.println("tab list:");
            for (String drawn : graphics.drawn()) {
                String[] fields = drawn.split(" ", 3);
                if (fields[0].equals("text") && fields.length > 2) System.out.println("  " + fields[2]);
            }
            mc.options.keyPlayerList.setDown(false);
        }
        // What the last frame submitted for the level (name tags over entities, their models and drawn geometry).
        for (String submitted : mc.levelRenderer.submitted()) System.out.println("level: " + submitted);
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void attempt(Step step) {
        try {
            step.run();
        } catch (Throwable error) {
            Throwable shown = error instanceof java.lang.reflect.InvocationTargetException && error.getCause() != null ? error.getCause() : error;
            System.out.println("error: " + shown);
            System.out.flush();
            System.err.println(shown);
            StackTraceElement[] trace = shown.getStackTrace();
            for (int i = 0; i < Math.min(8, trace.length); i++) System.err.println("\tat " + trace[i]);
            for (Throwable cause = shown.getCause(); cause != null; cause = cause.getCause()) System.err.println("caused by: " + cause);
            System.err.flush();
        }
    }
}
