/*
 * Adds a row of icon buttons to container screens for sorting, depositing matching items and
 * toggling slot lock mode, and draws markers over locked player-inventory slots. install creates
 * one Controller per screen and keeps it in a weak map. layout, extract, headerStart, contains and
 * handleSlotClick all look that controller up by screen and fall back to neutral answers without
 * it. Button actions and lock toggles go through Controller.send, which builds a request payload
 * tagged with the menu's container id and hands it to the sender supplied at install.
 */
package dev.braritec.rpg.client.inventory;

import dev.braritec.rpg.client.storage.StorageChestScreen;
import dev.braritec.rpg.inventory.InventoryLockData;
import dev.braritec.rpg.inventory.InventoryLockInteractionPolicy;
import dev.braritec.rpg.inventory.InventoryManagementMenuPolicy;
import dev.braritec.rpg.inventory.InventoryManagementRuntime;
import dev.braritec.rpg.network.InventoryManagementAction;
import dev.braritec.rpg.network.InventoryManagementRequestPayload;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;

public final class InventoryManagementOverlay {
    private static final int GAP = 2;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * ARGB colours for the fill and outline that drawLocks paints over each locked slot.
     */
    private static final int LOCK_FILL = 0x704A3600;
    private static final int LOCK_BORDER = 0xFFFFD45A;
    /**
     * Keyed weakly by screen, so an entry also disappears once its screen is garbage collected;
     * remove drops it as soon as the screen closes.
     */
    private static final Map<Screen, Controller> CONTROLLERS = new WeakHashMap<>();
    private static final Identifier SORT_ICON = icon("sort");
    private static final Identifier DEPOSIT_ICON = icon("deposit_matching");
    private static final Identifier LOCK_ICON = icon("lock_slot");

    private InventoryManagementOverlay() {
    }

    private static Identifier icon(String id) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", "textures/gui/icon/action/" + id + ".png");
    }

    /**
     * Returns false and registers nothing for screens that are not container screens, are the
     * creative inventory, lack InventoryScreenAccess (layout and drawLocks cast to it), or hold a
     * menu the policy rejects.
     */
    public static boolean install(Minecraft minecraft, Screen screen, Consumer<Button> widgets,
            BooleanSupplier connected, Consumer<InventoryManagementRequestPayload> sender) {
        if (!(screen instanceof AbstractContainerScreen<?> container)
                || screen instanceof CreativeModeInventoryScreen
                || !(screen instanceof InventoryScreenAccess)
                || !InventoryManagementMenuPolicy.allows(container.getMenu())) {
            return false;
        }
        Controller controller = new Controller(minecraft, container, connected, sender);
        CONTROLLERS.put(screen, controller);
        controller.install(widgets);
        return true;
    }

    public static void layout(Screen screen) {
        Controller controller = CONTROLLERS.get(screen);
        if (controller != null) {
            controller.layout();
        }
    }

    public static void extract(Screen screen, GuiGraphicsExtractor graphics) {
        Controller controller = CONTROLLERS.get(screen);
        if (controller != null) {
            controller.drawLocks(graphics);
        }
    }

    public static void remove(Screen screen) {
        CONTROLLERS.remove(screen);
    }

    /**
     * Gives the leftmost x of any visible button whose vertical span overlaps the band from top to
     * top+height, so other header content can stop short of the buttons. Layout runs first so
     * positions are current, and screen.width means nothing overlaps or there is no controller.
     */
    public static int headerStart(Screen screen, int top, int height) {
        Controller controller = CONTROLLERS.get(screen);
        if (controller == null) {
            return screen.width;
        }
        controller.layout();
        return List.of(controller.sortPlayer, controller.sortContainer, controller.deposit, controller.lock).stream()
                .filter(button -> button.visible && button.getY() < top + height && button.getBottom() > top)
                .mapToInt(AbstractWidget::getX)
                .min()
                .orElse(screen.width);
    }

    /**
     * Hit-tests only visible buttons, with left and top edges inclusive and right and bottom edges
     * exclusive.
     */
    public static boolean contains(Screen screen, double mouseX, double mouseY) {
        Controller controller = CONTROLLERS.get(screen);
        return controller != null && List.of(controller.sortPlayer, controller.sortContainer, controller.deposit, controller.lock).stream()
                .anyMatch(button -> button.visible && mouseX >= button.getX() && mouseX < button.getRight()
                        && mouseY >= button.getY() && mouseY < button.getBottom());
    }

    /**
     * Returns true when the click must be swallowed; a missing player falls back to the initial
     * lock data.
     */
    public static boolean handleSlotClick(Screen screen, Slot slot, int button, ContainerInput input) {
        Controller controller = CONTROLLERS.get(screen);
        if (controller == null || slot == null) {
            return false;
        }
        var locks = controller.minecraft.player == null
                ? InventoryLockData.initial()
                : InventoryManagementRuntime.locks(controller.minecraft.player);
        // Slots outside the player inventory are never lockable: lock mode swallows every click on
        // them, otherwise the policy is asked with slot -1.
        if (!(slot.container instanceof Inventory)) {
            return controller.lockMode
                    || InventoryLockInteractionPolicy.blocksClick(locks, -1, button, input);
        }
        int playerSlot = slot.getContainerSlot();
        // An out-of-range inventory index is treated like a non-player slot, and lock mode does
        // not swallow it.
        if (!InventoryLockData.validSlot(playerSlot)) {
            return InventoryLockInteractionPolicy.blocksClick(locks, -1, button, input);
        }
        // In lock mode only a PICKUP click toggles the clicked slot's lock; every other input type
        // is still swallowed.
        if (controller.lockMode) {
            if (input == ContainerInput.PICKUP) {
                controller.send(InventoryManagementAction.TOGGLE_LOCK, playerSlot);
            }
            return true;
        }
        return InventoryLockInteractionPolicy.blocksClick(locks, playerSlot, button, input);
    }

    /**
     * Holds one screen's four buttons and the client-only lockMode flag, which the lock button
     * toggles.
     */
    private static final class Controller {
        private final Minecraft minecraft;
        private final AbstractContainerScreen<?> screen;
        private final Button sortPlayer;
        private final Button sortContainer;
        private final Button deposit;
        private final Button lock;
        private boolean lockMode;
        private final BooleanSupplier connected;
        private final Consumer<InventoryManagementRequestPayload> sender;

        private Controller(Minecraft minecraft, AbstractContainerScreen<?> screen, BooleanSupplier connected,
                Consumer<InventoryManagementRequestPayload> sender) {
            this.connected = connected;
            this.sender = sender;
            this.minecraft = minecraft;
            this.screen = screen;
            this.sortPlayer = button(SORT_ICON, "inventory.braritec_rpg.sort_player", 30, () ->
                    send(InventoryManagementAction.SORT_PLAYER, -1));
            this.sortContainer = button(SORT_ICON, "inventory.braritec_rpg.sort_container", 30, () ->
                    send(InventoryManagementAction.SORT_CONTAINER, -1));
            this.deposit = button(DEPOSIT_ICON, "inventory.braritec_rpg.deposit_matching", 20, () ->
                    send(InventoryManagementAction.DEPOSIT_MATCHING, -1));
            this.lock = button(LOCK_ICON, "inventory.braritec_rpg.lock_slots", 20, this::toggleLockMode);
        }

        private void install(Consumer<Button> widgets) {
            widgets.accept(sortPlayer);
            widgets.accept(sortContainer);
            widgets.accept(deposit);
            widgets.accept(lock);
            layout();
        }

        private Button button(Identifier icon, String tooltipKey, int width, Runnable action) {
            Button button = new IconButton(icon, tooltipKey, width, action);
            button.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
            return button;
        }

        /**
         * Runs on every background pass, so visibility, lock highlight, tooltip and enabled state
         * follow the current menu and connection each frame.
         */
        private void layout() {
            InventoryScreenAccess access = (InventoryScreenAccess) screen;
            boolean chestMenu = screen.getMenu() instanceof ChestMenu
                    || screen.getMenu() instanceof ShulkerBoxMenu;
            boolean allowed = InventoryManagementMenuPolicy.allows(screen.getMenu());
            lock.visible = allowed;
            deposit.visible   = allowed;
            sortPlayer.visible = allowed;
            sortContainer.visible = allowed && chestMenu;
            // Clearing lock mode here keeps handleSlotClick from swallowing clicks once the menu
            // is no longer allowed.
            if (!allowed) {
                lockMode = false;
            }
            // Row width is 30+2+20+2+20 = 74, plus 32 for the extra sort button on chest and
            // shulker menus; subtracting it from the panel's right edge right-aligns the row. For
            // example, left 100 and imageWidth 176 give x 202, with lock at 256 ending at 276.
            int width = 74 + (chestMenu ? 32 : 0);
            int x = access.braritecRpg$left() + access.braritecRpg$imageWidth() - width;
            // Places the row one button height plus the gap above the panel, clamped to 2 near the
            // top of the screen, e.g. top 10 gives max(2, -12) = 2.
            int y = Math.max(GAP, access.braritecRpg$top() - BUTTON_HEIGHT - GAP);
            sortPlayer.setPosition(x, y);
            x += 32;
            if (chestMenu) {
                sortContainer.setPosition(x, y);
                x += 32;
            }
            deposit.setPosition(x, y);
            lock.setPosition(x + BUTTON_HEIGHT + GAP, y);
            // Storage chests get a vertical button column left of the panel when there is room
            if (screen instanceof StorageChestScreen
                    && access.braritecRpg$left() >= 34) {
                // Requiring left >= 34 keeps panelX at 2 or more; the 20-wide buttons are shifted
                // 5 to centre under the 30-wide ones, and rows are 22 apart.
                int panelX = access.braritecRpg$left() - 32;
                int panelY = access.braritecRpg$top() + 18;
                sortPlayer.setPosition(panelX, panelY);
                sortContainer.setPosition(panelX, panelY + (BUTTON_HEIGHT + 2));
                deposit.setPosition(panelX + 5, panelY + (BUTTON_HEIGHT + 2) * 2);
                lock.setPosition(panelX + 5, panelY + (BUTTON_HEIGHT + 2) * 3);
            }
            // The highlight supplier reads lockMode live, but the tooltip is rebuilt here, which
            // is why toggleLockMode calls layout straight away.
            lock.setOverrideRenderHighlightedSprite(() -> lockMode);
            lock.setTooltip(Tooltip.create(Component.translatable(
                    lockMode ? "inventory.braritec_rpg.lock_mode_active" : "inventory.braritec_rpg.lock_slots"
            )));
            // Buttons are greyed out unless the player's open menu is this screen's menu and the
            // payload type can be sent.
            boolean ready = allowed
                    && minecraft.player != null
                    && minecraft.player.containerMenu == screen.getMenu()
                    && connected.getAsBoolean();
            sortPlayer.active = ready;
            sortContainer.active = ready;
            deposit.active = ready;
            lock.active = ready;
        }

        private void toggleLockMode() {
            lockMode = !lockMode;
            layout();
        }

        private void send(InventoryManagementAction action, int slot) {
            // Repeats the readiness checks because handleSlotClick calls this directly in lock
            // mode, not only through an active button; a failed check drops the request silently.
            if (minecraft.player == null
                    || minecraft.player.containerMenu != screen.getMenu()
                    || !connected.getAsBoolean()
                    || !InventoryManagementMenuPolicy.allows(screen.getMenu())) {
                return;
            }
            // Tags the request with the menu's container id; slot is -1 for every action except
            // TOGGLE_LOCK.
            sender.accept(new InventoryManagementRequestPayload(screen.getMenu().containerId, action, slot));
        }

        private void drawLocks(GuiGraphicsExtractor graphics) {
            if (minecraft.player == null) {
                return;
            }
            InventoryLockData locks = InventoryManagementRuntime.locks(minecraft.player);
            InventoryScreenAccess access = (InventoryScreenAccess) screen;
            // Slot x and y are relative to the panel origin, so adding left and top gives screen
            // coordinates; only player-inventory slots can show a lock.
            for (Slot slot : screen.getMenu().slots) {
                if (!(slot.container instanceof Inventory) || !locks.isLocked(slot.getContainerSlot())) {
                    continue;
                }
                int x = access.braritecRpg$left() + slot.x;
                int y = access.braritecRpg$top() + slot.y;
                graphics.fill(x, y, x + 16, y + 16, LOCK_FILL);
                graphics.outline(x, y, 16, 16, LOCK_BORDER);
                // The icon is inset 2 pixels and fills the inner 12x12 of the 16x16 slot with the
                // whole texture.
                graphics.blit(LOCK_ICON, x + 2, y + 2, x + 14, y + 14, 0.0F, 1.0F, 0.0F, 1.0F);
            }
        }
    }

    /**
     * Draws the standard button background with a centred icon instead of a text label; the
     * translated tooltip key stays as the message used for narration.
     */
    private static final class IconButton extends Button {
        private final Identifier icon;

        private IconButton(Identifier icon, String tooltipKey, int width, Runnable action) {
            super(0, 0, width, BUTTON_HEIGHT, Component.translatable(tooltipKey), ignored -> action.run(), DEFAULT_NARRATION);
            this.icon = icon;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            extractDefaultSprite(graphics);
            int size = 14;
            // Centres a 14-pixel icon, e.g. a 30x20 button puts it 8 right and 3 down from its
            // corner.
            int x = getX() + (getWidth() - size) / 2;
            int y = getY() + (getHeight() - size) / 2;
            graphics.blit(icon, x, y, x + size, y + size, 0.0F, 1.0F, 0.0F, 1.0F);
        }
    }
}
