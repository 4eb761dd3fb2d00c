// Stand-in for Minecraft's client: one instance holding player, level, options, gui, font and the screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.PacketProcessor;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;
    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public File gameDirectory = new File(".");
    private final Window window = new Window();
    private final Thread thread = Thread.currentThread();
    private final PacketProcessor packetProcessor = new PacketProcessor(thread);
    private final TextureManager textureManager = new TextureManager();
    private final BlockColors blockColors = BlockColors.createDefault();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final MapRenderer mapRenderer = new MapRenderer();
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private ResourceManager resourceManager;
    private PackRepository resourcePackRepository = new PackRepository();
    private ClientPacketListener connection;
    private InputType lastInputType = InputType.NONE;
    private boolean windowActive = true;
    private Component disconnectReason;
    private final List<Runnable> tasks = new ArrayList<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        // This stub makes an instance on the first call, while Minecraft's getInstance only
        // returns the one made at startup.
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
    }

    public Window getWindow() {
        return window;
    }

    public void resizeGui() {
        Screen screen = gui.screen();
        if (screen != null) {
            screen.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void disconnectFromWorld(Component reason) {
        disconnectReason = reason;
        connection = null;
        level = null;
        player = null;
        gui.setScreen(null);
    }

    public Component disconnectReason() {
        return disconnectReason;
    }

    public PacketProcessor packetProcessor() {
        return packetProcessor;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    public void runTasks() {
        List<Runnable> now;
        synchronized (tasks) {
            now = new ArrayList<>(tasks);
            tasks.clear();
        }
        now.forEach(Runnable::run);
        packetProcessor.processQueuedPackets();
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public MapRenderer getMapRenderer() {
        return mapRenderer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public void setResourcePackRepository(PackRepository repository) {
        this.resourcePackRepository = repository;
    }

    public InputType getLastInputType() {
        return lastInputType;
    }

    public void setLastInputType(InputType type) {
        this.lastInputType = type;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public void setWindowActive(boolean active) {
        this.windowActive = active;
    }

    public boolean isEnforceUnicode() {
        // Always false in this stub, while Minecraft reads the force-Unicode-font option.
        return false;
    }

    public void handleGlobalKeyPress(InputConstants.Key key, boolean releaseOnly) {
        for (KeyMapping mapping : options.keyMappings) {
            if (mapping.getKey() == key) {
                mapping.setDown(!releaseOnly);
                if (!releaseOnly) {
                    mapping.setDown(false);
                }
            }
        }
    }

    // One frame: the queued tasks, then a game tick when one is due, then the frame is rendered.
    public void runTick(boolean advanceGameTime) {
        runTasks();
        if (advanceGameTime) {
            tick();
        }
        // The partial tick is fixed at 1 here, while Minecraft's timer gives the fraction of the
        // way between ticks.
        gameRenderer.render(new DeltaTracker(1.0F), advanceGameTime);
    }

    // One game tick: Fabric's client tick events around picking what the player looks at and the open screen's tick, or the key bindings while no screen is open.
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        gameRenderer.pick(1.0F);
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        } else if (player != null) {
            handleKeybinds();
        }
        // The level ticks the client's own player: it reads its keys (sneaking) and tells the server what it holds.
        if (player != null) player.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    // The inventory key opens the player's inventory: the creative one for a player with infinite materials; the advancements key the advancements the server sent.
    private void handleKeybinds() {
        while (options.keyAdvancements.consumeClick()) {
            setScreenAndShow(new net.minecraft.client.gui.screens.advancements.AdvancementsScreen(player.connection.getAdvancements()));
        }
        while (options.keyInventory.consumeClick()) {
            if (player.hasInfiniteMaterials()) {
                setScreenAndShow(new CreativeModeInventoryScreen(player, level.enabledFeatures(), false));
            } else {
                setScreenAndShow(new InventoryScreen(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting")));
            }
        }
    }

    // A right click: the held item is used on the block the player looks at, or else used by itself.
    public void startUseItem() {
        if (gameMode == null || player == null) return;
        // Only the main hand is tried here, while Minecraft tries each hand in turn and also
        // handles an entity under the crosshair.
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit);
        } else {
            gameMode.useItem(player, InteractionHand.MAIN_HAND);
        }
    }

    /**
     * An empty body in this stub, while Minecraft shuts down its resources and the window.
     */
    public void close() {
    }
}
