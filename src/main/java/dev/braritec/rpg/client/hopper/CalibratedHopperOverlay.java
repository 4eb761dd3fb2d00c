/*
 * Adds a row of five ghost filter slots above a calibrated hopper's screen and keeps them in step
 * with the server. A block use records which hopper was clicked. When the hopper screen
 * initializes, openingTarget matches it to that block, and install builds a Controller with its
 * widgets and sends a first request. accept then stores each server response in the controllers
 * still bound to that hopper. A controller counts only while the player, connection, level, open
 * menu and block all still match.
 */
package dev.braritec.rpg.client.hopper;

import dev.braritec.rpg.hopper.CalibratedHopperRequestPayload;
import dev.braritec.rpg.hopper.CalibratedHopperResponsePayload;
import dev.braritec.rpg.hopper.HopperFilterData;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.HopperScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public final class CalibratedHopperOverlay {
    private static final int SLOT_SIZE = 18;
    /**
     * Weak keys let a controller disappear once its screen is no longer referenced, even if remove
     * was never called.
     */
    private static final Map<HopperScreen, Controller> CONTROLLERS = new WeakHashMap<>();
    /**
     * Hand-off from captureBlockUse to openingTarget: the level, position and nanoTime deadline of
     * the last calibrated hopper used.
     */
    private static WeakReference<ClientLevel> targetLevel = new WeakReference<>(null);
    private static BlockPos pendingTarget;
    private static long targetExpiresAt;

    private CalibratedHopperOverlay() {
    }

    public static void captureBlockUse(Minecraft client, BlockHitResult hit) {
        // Cleared first, so a use on any other block cannot leave an older hopper waiting to be
        // matched by the next screen.
        pendingTarget = null;
        if (isCalibrated(client, hit.getBlockPos())) {
            // Remember the used hopper briefly so the screen that opens next can be matched to it.
            targetLevel = new WeakReference<>(client.level);
            pendingTarget = hit.getBlockPos().immutable();
            targetExpiresAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        }
    }

    public static BlockPos openingTarget(Minecraft client, HopperScreen screen) {
        // Checked first because AFTER_INIT also runs when an existing screen re-initializes, as on
        // a resize, and that should keep the same hopper.
        Controller existing = CONTROLLERS.get(screen);
        if (existing != null && isCalibrated(client, existing.pos)) {
            return existing.pos;
        }
        BlockPos pending = pendingTarget;
        // The pending target is consumed whether or not it matches, so at most one screen can use
        // it.
        pendingTarget = null;
        // The level check and the deadline stop a use from another world, or from more than three
        // seconds ago, being applied.
        if (pending != null && targetLevel.get() == client.level
                && System.nanoTime() < targetExpiresAt && isCalibrated(client, pending)) {
            return pending;
        }
        // Falls back to the block under the crosshair when no recorded use fits.
        return client.hitResult instanceof BlockHitResult hit && isCalibrated(client, hit.getBlockPos())
                ? hit.getBlockPos().immutable() : null;
    }

    private static boolean isCalibrated(Minecraft client, BlockPos pos) {
        // The squared distance from the player to the block centre must be at most 64, which is
        // within 8 blocks. At 8.0 blocks the value is 64.0 and passes; at 8.1 it is 65.61 and
        // fails. The block's registry id must also be braritec_rpg:calibrated_hopper.
        return client.level != null && client.player != null
                && client.player.distanceToSqr(
                        pos.getX() + 0.5,
                        pos.getY() + 0.5,
                        pos.getZ() + 0.5) <= 64.0
                && BuiltInRegistries.BLOCK.getKey(client.level.getBlockState(pos).getBlock())
                .equals(Identifier.fromNamespaceAndPath("braritec_rpg", "calibrated_hopper"));
    }

    public static void install(Minecraft minecraft,
                               HopperScreen screen,
                               BlockPos pos,
                               Consumer<AbstractWidget> addWidget,
                               Consumer<CalibratedHopperRequestPayload> sender) {
        Controller controller = new Controller(minecraft, screen, pos.immutable(), sender);
        // put replaces any controller left from a previous init of the same screen.
        CONTROLLERS.put(screen, controller);
        controller.install(screen.width, screen.height, addWidget);
        // Slot -1 is the only request send lets through before any response has arrived, so this
        // request is what first fills filter and sets observed.
        controller.send(-1, false);
    }

    public static void remove(Screen screen) {
        CONTROLLERS.remove(screen);
    }

    public static void clear() {
        CONTROLLERS.clear();
        pendingTarget = null;
        targetLevel.clear();
    }

    public static boolean isPointInside(Screen screen, double mouseX, double mouseY) {
        Controller controller = CONTROLLERS.get(screen);
        return controller != null && controller.contains(mouseX, mouseY);
    }

    public static void accept(CalibratedHopperResponsePayload payload) {
        // Every current controller at the response's position is updated. Controllers for other
        // hoppers or stale sessions are skipped.
        for (Controller controller : CONTROLLERS.values()) {
            if (controller.current() && controller.pos.equals(payload.hopperPos())) {
                controller.filter = payload.filter();
                controller.observed = true;
            }
        }
    }

    /**
     * Per-screen state for one hopper: the session identity it was opened in, the latest filter
     * from the server, whether any response has arrived, and the slot row's top-left corner.
     */
    private static final class Controller {
        private final Minecraft minecraft;
        private final BlockPos pos;
        private final HopperScreen screen;
        /**
         * Held as plain Objects and only compared by identity in current().
         */
        private final Object connection;
        private final Object level;
        /**
         * Stays false until accept applies a response. Until then, slot presses are not sent and
         * empty slots show "?".
         */
        private boolean observed;
        private final Consumer<CalibratedHopperRequestPayload> sender;
        private HopperFilterData filter = HopperFilterData.empty();
        private int left;
        private int top;

        private Controller(Minecraft minecraft, HopperScreen screen, BlockPos pos,
                           Consumer<CalibratedHopperRequestPayload> sender) {
            this.minecraft = minecraft;
            this.screen = screen;
            this.connection = minecraft.getConnection();
            this.level = minecraft.level;
            this.pos = pos;
            this.sender = sender;
        }

        private void install(int width, int height, Consumer<AbstractWidget> addWidget) {
            // Five 18-pixel slots form a 90-pixel row centred horizontally, so a 400-wide screen
            // gives left 155. With height 240, height/2 - 116 is 4, so top is raised to 13, which
            // leaves room for the title drawn 10 pixels above the row.
            left = width / 2 - (SLOT_SIZE * 5) / 2;
            top = Math.max(13, (height / 2) - 116);
            for (int slot = 0; slot < 5; slot++) {
                addWidget.accept(new GhostSlot(this, slot, left + slot * SLOT_SIZE, top));
            }
        }

        private boolean contains(double x, double y) {
            // The hit area is the slot row plus 11 pixels above it for the title. With left 155
            // and top 13, that covers x from 155 to 244 and y from 2 to 30.
            return x >= left && x < left + SLOT_SIZE * 5
                    && y >= top - 11 && y < top + SLOT_SIZE;
        }

        private void send(int slot, boolean clear) {
            // Slot presses are held back until the first response arrives, and nothing is sent
            // once the controller is no longer current.
            if (current() && (slot < 0 || observed)) {
                sender.accept(new CalibratedHopperRequestPayload(pos, slot, clear));
            }
        }

        private boolean current() {
            // A session is current only while the open menu is still this screen's menu, the
            // connection and level are the ones captured at construction, and the block is still a
            // calibrated hopper within reach.
            return minecraft.player != null
                    && minecraft.player.containerMenu == screen.getMenu()
                    && minecraft.getConnection() == connection
                    && minecraft.level == level
                    && isCalibrated(minecraft, pos);
        }
    }

    /**
     * One filter slot that draws the template at its index, shows a placeholder when that template
     * is empty, and forwards presses to its controller.
     */
    private static final class GhostSlot extends AbstractWidget {
        private final Controller controller;
        private final int slot;

        private GhostSlot(Controller controller, int slot, int x, int y) {
            super(x, y, SLOT_SIZE, SLOT_SIZE,
                    Component.translatable("hopper_filter.braritec_rpg.slot", slot + 1));
            this.controller = controller;
            this.slot = slot;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            // Recomputed every frame, so the slot takes no clicks before the first response or
            // after the session ends.
            this.active = controller.current() && controller.observed;
            int border = isHoveredOrFocused() ? 0xFFFFFFFF : 0xFF8B8B8B;
            graphics.blitSprite(
                    RenderPipelines.GUI_TEXTURED,
                    Identifier.fromNamespaceAndPath("braritec_rpg", "ghost_slot"),
                    getX(), getY(), SLOT_SIZE, SLOT_SIZE);
            if (isHoveredOrFocused()) {
                graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0x40FFFFFF);
            }
            // Templates are indexed by slot 0 to 4, so the filter must always hold at least five
            // entries, empty stacks included.
            ItemStack template = controller.filter.templates().get(slot);
            if (!template.isEmpty()) {
                graphics.fakeItem(template, getX() + 1, getY() + 1);
            } else {
                // "+" marks an empty slot once the filter is known, and "?" marks a slot still
                // awaiting a response. x + 9 centres the text in the 18-pixel slot.
                graphics.centeredText(controller.minecraft.font,
                        controller.observed ? "+" : "?", getX() + 9, getY() + 5, 0xFF777777);
            }
            // Only the first slot draws the row title, 10 pixels above the slots.
            if (slot == 0) {
                graphics.text(controller.minecraft.font,
                        Component.translatable("hopper_filter.braritec_rpg.title"),
                        getX(), getY() - 10, 0xFFE0E0E0, true);
            }
            if (isHovered()) {
                // The tooltip shows pending until a response arrives. After that it shows the
                // empty text, or the item text with the template's name.
                Component tooltip = !controller.observed
                        ? Component.translatable("progress.braritec_rpg.hopper.observation_pending")
                        : template.isEmpty()
                        ? Component.translatable("hopper_filter.braritec_rpg.tooltip.empty")
                        : Component.translatable("hopper_filter.braritec_rpg.tooltip.item",
                        template.getHoverName());
                graphics.setTooltipForNextFrame(controller.minecraft.font, tooltip, mouseX, mouseY);
            }
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // The left button (0) copies; the right button (1) and button 3 clear.
            controller.send(slot, event.button() != 0);
        }

        @Override
        protected boolean isValidClickButton(MouseButtonInfo button) {
            // Only buttons 0, 1 and 3 reach onClick, so other buttons never send a request.
            return button.button() == 0
                    || button.button() == 1
                    || button.button() == 3;
        }

        @Override
        public ComponentPath nextFocusPath(FocusNavigationEvent event) {
            return super.nextFocusPath(event);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, getMessage());
            // Narration follows the same three cases as the tooltip.
            output.add(NarratedElementType.TITLE, !controller.observed
                    ? Component.translatable("progress.braritec_rpg.hopper.observation_pending")
                    : Component.translatable(controller.filter.templates().get(slot).isEmpty()
                    ? "hopper_filter.braritec_rpg.tooltip.empty"
                    : "hopper_filter.braritec_rpg.tooltip.item", controller.filter.templates().get(slot).getHoverName()));
            output.add(NarratedElementType.USAGE, Component.translatable("hopper_filter.braritec_rpg.narration"));
        }
    }
}
