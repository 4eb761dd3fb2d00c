// Stand-in for the game's part in starting the mod's client: runs the "client" entrypoints, joins a stand-in world and drives it from stdin.
package standin.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class ClientHost {
    private final Minecraft mc;

    private ClientHost(Minecraft mc) {
        this.mc = mc;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("fabric.env", "client");
        String name = args.length > 0 ? args[0] : "Player";
        // The loader runs the "main" entrypoints on a client too, before the "client" ones.
        for (String entrypoint : ServerHost.entrypoints("main")) {
            attempt(() -> ((net.fabricmc.api.ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize());
        }
        for (String entrypoint : ServerHost.entrypoints("client")) {
            attempt(() -> ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient());
        }
        Minecraft mc = Minecraft.getInstance();
        ClientHost host = new ClientHost(mc);
        attempt(() -> host.join(name));
        attempt(() -> ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc));
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.strip();
            if (!command.isEmpty() && !command.startsWith("#")) attempt(() -> host.run(command));
            System.out.flush();
        }
        // The stand-in has no client-stopping event; leaving the world is the host's last step.
        if (mc.getConnection() != null) attempt(() -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc));
        System.out.flush();
        System.exit(0);
    }

    private void join(String name) {
        ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess.Mapped());
        ClientPacketListener connection = new ClientPacketListener(mc);
        mc.level = level;
        mc.setConnection(connection);
        mc.gameMode = new MultiPlayerGameMode(mc);
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        mc.player = new LocalPlayer(mc, level, connection, uuid, name);
        level.addFreshEntity(mc.player);
        System.out.println("joined: " + name);
    }

    private void run(String line) {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        Screen before = mc.gui.screen();
        switch (parts[0]) {
            case "tick" -> {
                int count = arg.isEmpty() ? 1 : Integer.parseInt(arg);
                for (int i = 0; i < count; i++) tick();
            }
            case "key" -> {
                KeyMapping mapping = keyMapping(arg);
                mapping.setDown(true);
                tick();
                mapping.setDown(false);
            }
            case "keys" -> allKeyMappings().forEach(mapping -> System.out.println("key: " + mapping.getName()));
            case "screen" -> printScreen();
            case "click" -> click(arg);
            case "close" -> {
                if (mc.gui.screen() != null) mc.gui.screen().onClose();
            }
            case "hud" -> printHud();
            default -> throw new IllegalArgumentException("unknown verb: " + parts[0] + " (tick N, key NAME, keys, screen, click TEXT, close, hud)");
        }
        if (mc.gui.screen() != before && !parts[0].equals("screen")) printScreen();
    }

    private void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
        mc.runTasks();
        if (mc.gui.screen() != null) mc.gui.screen().tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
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

    private void click(String text) {
        Screen screen = mc.gui.screen();
        if (screen == null) throw new IllegalStateException("no screen is open");
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage() != null && widget.getMessage().getString().equals(text)) {
                MouseButtonEvent event = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, new MouseButtonInfo(0, 0));
                if (!screen.mouseClicked(event, false)) throw new IllegalStateException("the screen did not take the click on " + text);
                screen.mouseReleased(event);
                return;
            }
        }
        throw new IllegalArgumentException("no button " + text + " on " + screen.getClass().getSimpleName());
    }

    private void printScreen() {
        Screen screen = mc.gui.screen();
        if (screen == null) {
            System.out.println("screen: none");
            return;
        }
        System.out.println("screen: " + screen.getClass().getSimpleName());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, -1, -1, 0.0F);
        List<String> labels = new ArrayList<>();
        for (Object renderable : screen.renderables()) {
            if (renderable instanceof Button button && button.visible && button.getMessage() != null) labels.add("[" + button.getMessage().getString() + "]");
        }
        for (String drawn : graphics.drawn()) {
            String[] fields = drawn.split(" ", 3);
            String kind = fields[0];
            String value = fields.length > 2 ? fields[2] : "";
            if (kind.equals("text")) System.out.println(labels.remove(value) ? "button: " + value : "text: " + value);
            else if (kind.equals("tooltip") || kind.equals("item")) System.out.println(kind + ": " + value);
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
