/*
 * Checks the client start: the "client" entrypoint runs after the mod's main one without error,
 * registers its keys, and the help and HUD-settings keys open their screens. Also holds the shared
 * client start the other client tests use (main entrypoint once per JVM through TestServer, then
 * the client entrypoint with fabric.env "client", then a stand-in world joined as ClientHost does).
 */
package dev.braritec.rpg.client;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.client.help.RpgHelpScreen;
import dev.braritec.rpg.client.hud.RpgHudSettingsScreen;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/**
 * Static helpers shared by the client tests: client start, ticking, key presses, payload delivery,
 * screen text and widget clicks.
 */
public class BraritecRpgClientTest {
    /**
     * Holds whatever the client entrypoint threw, so a test can assert on it instead of the first
     * caller failing.
     */
    private static Throwable startError;
    private static boolean started;

    /**
     * The one-time start is guarded by started under the class lock; the world and player part
     * runs on every call and rebuilds them whenever the player is null.
     */
    public static synchronized Minecraft client() {
        if (!started) {
            // The flag is set before the start runs, so a failed start is recorded once and never
            // retried.
            started = true;
            try {
                // Starts the main entrypoint once through TestServer; an IllegalStateException
                // from it is ignored so the client entrypoint still runs.
                TestServer.host();
            } catch (IllegalStateException serverHostFailedAfterTheMainEntrypoint) {
            }
            // The previous fabric.env is saved, and the finally block restores it, or clears it
            // when it was unset, so later code sees the value it had before.
            String env = System.getProperty("fabric.env");
            System.setProperty("fabric.env", "client");
            try {
                new BraritecRpgClient().onInitializeClient();
            } catch (Throwable error) {
                startError = error;
            } finally {
                if (env == null) System.clearProperty("fabric.env");
                else System.setProperty("fabric.env", env);
            }
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            // A fresh overworld client level, with a packet listener and game mode, stands in for
            // a joined world.
            ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess.Mapped());
            ClientPacketListener connection = new ClientPacketListener(mc);
            mc.level = level;
            mc.setConnection(connection);
            mc.gameMode = new MultiPlayerGameMode(mc);
            // The UUID is derived from "OfflinePlayer:Cliente" the way offline mode names players,
            // so it is the same in every run.
            mc.player = new LocalPlayer(mc, level, connection, UUID.nameUUIDFromBytes("OfflinePlayer:Cliente".getBytes(StandardCharsets.UTF_8)), "Cliente");
            level.addFreshEntity(mc.player);
        }
        return mc;
    }

    /**
     * One client tick: start-of-tick handlers, then queued client tasks, then the open screen's
     * tick, then end-of-tick handlers.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
        mc.runTasks();
        if (mc.gui.screen() != null) mc.gui.screen().tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    public static void key(String name) {
        // orElseThrow fails with NoSuchElementException when no mapping with that name is
        // registered.
        KeyMapping mapping = KeyMappingHelper.keyMappings().stream().filter(k -> k.getName().equals(name)).findFirst().orElseThrow();
        // The key is held down for exactly one tick and then released, so handlers that poll
        // during the tick see a single press.
        mapping.setDown(true);
        tick();
        mapping.setDown(false);
    }

    /**
     * Delivers a payload straight to its registered receiver, as if it had arrived from the
     * server.
     */
    public static <T extends CustomPacketPayload> void receive(T payload) {
        Minecraft mc = client();
        // payload.type() returns the wildcard type, and the cast lets getReceiver be called with
        // T.
        @SuppressWarnings("unchecked")
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        // The reply sender is a no-op, so any response the receiver sends is discarded.
        ClientPlayNetworking.getReceiver(type).receive(payload, new ClientPlayNetworking.Context(mc, mc.player, ignored -> { }));
        // Runs the work the receiver queued on the client thread, so callers see its effect right
        // away.
        mc.runTasks();
    }

    public static Screen open(Screen screen) {
        client().setScreenAndShow(screen);
        return screen;
    }

    /**
     * Renders the screen into the recording extractor with the mouse at (-1, -1) and collects the
     * strings it drew.
     */
    public static List<String> texts(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, -1, -1, 0.0F);
        List<String> texts = new ArrayList<>();
        for (String drawn : graphics.drawn()) {
            // The split is capped at 3 fields, so the text keeps its own spaces; for example "text
            // X hello world" gives "hello world".
            String[] fields = drawn.split(" ", 3);
            if ((fields[0].equals("text") || fields[0].equals("tooltip")) && fields.length > 2) texts.add(fields[2]);
        }
        return texts;
    }

    /**
     * Returns the first child widget whose printed message equals label exactly, or throws an
     * AssertionError naming the screen.
     */
    public static AbstractWidget widget(Screen screen, String label) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage() != null && Printed.text(widget.getMessage()).equals(label)) return widget;
        }
        throw new AssertionError("no widget " + label + " on " + screen.getClass().getSimpleName());
    }

    public static boolean click(Screen screen, String label) {
        AbstractWidget widget = widget(screen, label);
        // Presses button 0 at the widget's centre; the release is sent whether or not the press
        // was taken, and the result is the press's answer.
        MouseButtonEvent event = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, new MouseButtonInfo(0, 0));
        boolean taken = screen.mouseClicked(event, false);
        screen.mouseReleased(event);
        return taken;
    }

    /** Puts a paper carrying the machine's reading tag in slot 9 of its menu, as the server does, and ticks the screen. */
    public static void read(net.minecraft.world.inventory.AbstractContainerMenu menu, Screen screen, net.minecraft.nbt.CompoundTag tag) {
        // The stack gets a copy of the tag, so later changes to the caller's tag do not reach the
        // slot.
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PAPER);
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag.copy()));
        menu.getSlot(9).set(stack);
        screen.tick();
    }

    private static long archiveSerial;

    /** A fresh archive view serial: the client drops snapshots older than the last one it took. */
    public static synchronized long nextArchiveSerial() {
        // Pre-increment, so the first serial handed out is 1 and each call returns a larger one.
        return ++archiveSerial;
    }

    /** The last container click the client's game mode sent. */
    public static String lastClick() {
        // Throws NoSuchElementException when the game mode has sent no click yet.
        return client().gameMode.sent().getLast();
    }

    /** Closes the screen and puts the player's own inventory menu back. */
    public static void closeMenu() {
        client().setScreenAndShow(null);
        // Closing the screen alone leaves containerMenu on the old menu, so it is pointed back at
        // the inventory menu.
        client().player.containerMenu = client().player.inventoryMenu;
    }

    public static <T> List<T> sent(Class<T> type) {
        // Keeps only the client-sent payloads of the given class, in the order they were sent.
        return ClientPlayNetworking.sent().stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void clientStartRunsEveryInitializerAndRegistersItsKeys() {
        client();
        assertNull(startError, () -> "client start failed: " + startError);
        List<String> keys = KeyMappingHelper.keyMappings().stream().map(KeyMapping::getName).toList();
        assertTrue(keys.containsAll(List.of("key.braritec_rpg.progressive_help", "key.braritec_rpg.hud_settings")), keys::toString);
    }

    @Test
    void helpKeyOpensTheHelpBookThatDrawsItsTexts() {
        // Clears any screen left by another test, so only a screen opened by this key press can
        // pass the check.
        client().setScreenAndShow(null);
        key("key.braritec_rpg.progressive_help");
        Screen screen = client().gui.screen();
        assertInstanceOf(RpgHelpScreen.class, screen);
        List<String> texts = texts(screen);
        assertTrue(texts.contains("help.braritec_rpg.screen.title"), texts::toString);
        assertTrue(texts.contains("[diary.braritec_rpg.tab]") && texts.contains("diary.braritec_rpg.title"), texts::toString);
    }

    @Test
    void helpKeyPressedOutsideAWorldOpensNothing() {
        Minecraft mc = client();
        mc.setScreenAndShow(null);
        LocalPlayer player = mc.player;
        // A null player stands for being outside a world; the finally block puts it back so the
        // tests that follow keep their player.
        mc.player = null;
        try {
            key("key.braritec_rpg.progressive_help");
            assertNull(mc.gui.screen());
        } finally {
            mc.player = player;
        }
    }

    @Test
    void hudSettingsKeyOpensTheVisualSettingsScreen() {
        client().setScreenAndShow(null);
        key("key.braritec_rpg.hud_settings");
        assertInstanceOf(RpgHudSettingsScreen.class, client().gui.screen());
    }
}
