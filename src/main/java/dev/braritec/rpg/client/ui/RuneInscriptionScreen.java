/*
 * Shows the rune inscription panel: the chosen rune, its costs and its research grade, read from
 * the custom data of the item in menu slot 9 and copied again on each tick and draw. init chooses
 * a compact layout for small panels, which moves the player inventory up into tighter rows,
 * shrinks the action buttons, and leaves the rune notes and status out of the drawing. Previous,
 * next and inscribe only pass ids to send, and containerTick enables them from the tag. details()
 * gives the full text for the details screen and for narration, including what the compact drawing
 * omits.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.client.help.HelpReaderScreen;
import dev.braritec.rpg.industry.turret.TurretRune;
import dev.braritec.rpg.industry.turret.TurretRuntime;
import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class RuneInscriptionScreen extends FittedFunctionScreen {
    private Button inscribe;
    private Button previous;
    private Button next;
    /**
     * Last pointer position, stored by extractRenderState so line() can pass it to fitted during
     * the same frame.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Set in init and read by inventoryTop, inventory, extractLabels and extractRenderState.
     */
    private boolean compact;

    public RuneInscriptionScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected int preferredWidth() {
        return 420;
    }

    @Override
    protected int preferredHeight() {
        return 330;
    }

    @Override
    protected int minimumCanvasWidth() {
        return 440;
    }

    @Override
    protected int minimumCanvasHeight() {
        return 356;
    }

    @Override
    protected int inventoryTop() {
        // Compact panels start the inventory at 106, just below the short info lines that end near
        // 81.
        return compact ? 106 : super.inventoryTop();
    }

    @Override
    protected void inventory() {
        if (!compact) {
            super.inventory();
            return;
        }
        // In the compact layout, 36 player slots from menu index 27 sit 16 pixels apart in a
        // 144-wide block centred horizontally. The first 27 fill rows at 106, 122 and 138, and the
        // hotbar sits at 160, so i = 30 lands in column 3 at y 160.
        int x = (imageWidth - 144) / 2;
        for (int i = 0; i < 36; i++) {
            slot(27 + i, x + i % 9 * 16, 106 + (i < 27 ? i / 9 * 16 : 54));
        }
    }

    private CompoundTag data() {
        return menu.getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(Component.translatable("forging.braritec_rpg.details"),
                        b -> minecraft.setScreenAndShow(new ContextDetailsScreen(this, title, details(), true)))
                .bounds(leftPos + imageWidth - 96, topPos + 7, 84, 18).build());
        // compact is decided from the panel size in effect after super.init(), and inventory()
        // then places the slots again using that choice.
        compact = imageHeight < 310 || imageWidth < 400;
        inventory();
        // All action buttons share one row 24 pixels above the bottom. In compact mode they shrink
        // so all five still fit, and done always takes the width left over to 10 pixels from the
        // right edge.
        int y = topPos + imageHeight - 24;
        // The arrow buttons get translated narration instead of the bare glyph.
        previous = addRenderableWidget(Button.builder(Component.literal("‹"),
                        b -> send(18, 0))
                .createNarration(v -> Component.translatable("progress.braritec_rpg.details.previous"))
                .bounds(leftPos + 10, y, compact ? 22 : 30, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal("›"),
                        b -> send(19, 0))
                .createNarration(v -> Component.translatable("progress.braritec_rpg.details.next"))
                .bounds(leftPos + (compact ? 36 : 44), y, compact ? 22 : 30, 20)
                .build());
        inscribe = addRenderableWidget(Button.builder(TurretRuntime.text("inscribe"),
                        b -> send(20, 0)).bounds(leftPos + (compact ? 62 : 82), y, compact ? 90 : 150, 20)
                .build());
        addRenderableWidget(Button.builder(TurretRuntime.text("help"),
                        b -> HelpReaderScreen.openTopic(this, "runic_defence"))
                .bounds(leftPos + (compact ? 156 : 240), y, compact ? 54 : 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(leftPos + (compact ? 214 : 328), y,
                        imageWidth - (compact ? 224 : 338), 20).build());
    }

    private Component details() {
        CompoundTag d = data();
        if (d.isEmpty()) return ActionStatus.text("reason.unobserved");
        // The stored index is clamped to 0..2 before indexing values(), so an out-of-range value
        // still selects a rune: 7 becomes 2 and -1 becomes 0.
        TurretRune rune = TurretRune.values()[Math.clamp(d.getIntOr("rune", 0), 0, 2)];
        // The state value is a text key; when it is empty, the inscription confirmation text is
        // shown instead.
        String state = d.getStringOr("state", "");
        return Component.empty().append(Component.translatable("item.braritec_rpg." + rune.id))
                .append("\n\n").append(TurretRuntime.text("cost_book_lapis", d.getIntOr("lapis", 3)))
                .append("\n").append(TurretRuntime.text("cost_crystals", d.getIntOr("amethyst", 2),
                        d.getIntOr("quartz", 2)))
                .append("\n").append(TurretRuntime.text("cost_stones", d.getIntOr("stones", 1)))
                .append("\n").append(TurretRuntime.text(d.getBooleanOr("known", false)
                        ? "research_known" : "research_grade", d.getIntOr("grade", 2)))
                .append("\n\n").append(TurretRuntime.text(
                        "rune." + rune.name().toLowerCase(Locale.ROOT)))
                .append("\n\n").append(TurretRuntime.text(
                        state.isEmpty() ? "inscription_confirm" : state));
    }

    @Override
    public Component getNarrationMessage() {
        return title.copy().append(". ").append(details());
    }

    @Override
    protected void containerTick() {
        // Skips ticks until init has created the buttons.
        if (inscribe == null) return;
        CompoundTag d = data();
        // Both arrows are enabled together whenever any data is present.
        previous.active = next.active = !d.isEmpty();
        // Inscribe depends only on the known flag; its tooltip below is always the fixed
        // confirmation text.
        inscribe.active = d.getBooleanOr("known", false);
        TurretRune rune = TurretRune.values()[Math.clamp(d.getIntOr("rune", 0), 0, 2)];
        // The arrows' tooltip describes the currently selected rune and is refreshed every tick.
        MutableComponent help = TurretRuntime.text(
                "rune." + rune.name().toLowerCase(Locale.ROOT));
        previous.setTooltip(Tooltip.create(help));
        next.setTooltip(Tooltip.create(help));
        inscribe.setTooltip(Tooltip.create(TurretRuntime.text("inscription_confirm")));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractBackground(g, mx, my, dt);
        VanillaPanels.panel(g, leftPos, topPos, imageWidth, imageHeight);
        // The parchment fill ends 16 pixels above inventoryTop(), so it follows the inventory and
        // grows when the compact layout pulls it up.
        g.fill(leftPos + 10, topPos + 28, leftPos + imageWidth - 10,
                topPos + inventoryTop() - 16, 0xFFE8DDB5);
        // Slots with a negative x get no frame, so only slots placed on screen are outlined.
        for (Slot s : menu.slots) {
            if (s.x >= 0) VanillaPanels.slot(g, leftPos + s.x - 1, topPos + s.y - 1);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        VanillaPanels.fitted(g, font, title, 12, 12, imageWidth - 116, 0xFF303030,
                mx - leftPos, my - topPos);
        // The inventory label is drawn only in the full layout, where the inventory keeps the
        // default top.
        if (!compact) {
            g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF303030, false);
        }
    }

    /**
     * Draws one fitted line in absolute coordinates, inset 12 pixels on each side, and uses the
     * stored pointer for hover handling.
     */
    private void line(GuiGraphicsExtractor g, Component text, int y) {
        VanillaPanels.fitted(g, font, text, leftPos + 12, topPos + y, imageWidth - 24,
                0xFF303030, pointerX, pointerY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // The pointer is stored before the super call so every line() in this frame sees the
        // current position.
        pointerX = mx;
        pointerY = my;
        super.extractRenderState(g, mx, my, dt);
        CompoundTag d = data();
        if (d.isEmpty()) {
            line(g, ActionStatus.text("reason.unobserved"), compact ? 30 : 42);
            return;
        }
        TurretRune rune = TurretRune.values()[Math.clamp(d.getIntOr("rune", 0), 0, 2)];
        line(g, Component.translatable("item.braritec_rpg." + rune.id), compact ? 30 : 42);
        // The selected rune's item icon is drawn at the right edge, level with its name.
        g.item(new ItemStack(rune.item()), leftPos + imageWidth - 32,
                topPos + (compact ? 28 : 38));
        // These fallbacks apply only to keys missing from a non-empty tag; each row uses a tighter
        // y position in compact mode.
        line(g, TurretRuntime.text("cost_book_lapis", d.getIntOr("lapis", 3)),
                compact ? 50 : 78);
        line(g, TurretRuntime.text("cost_crystals", d.getIntOr("amethyst", 2),
                d.getIntOr("quartz", 2)), compact ? 60 : 92);
        line(g, TurretRuntime.text("cost_stones", d.getIntOr("stones", 1)), compact ? 70 : 106);
        line(g, TurretRuntime.text(d.getBooleanOr("known", false)
                ? "research_known" : "research_grade", d.getIntOr("grade", 2)),
                compact ? 81 : 124);
        // Compact panels stop here, so the rune notes and state line are reachable only through
        // the details screen.
        if (compact) {
            return;
        }
        List<FormattedCharSequence> notes = font.split(
                TurretRuntime.text("rune." + rune.name().toLowerCase(Locale.ROOT)),
                imageWidth - 24);
        // At most three wrapped note lines are drawn, 9 pixels apart starting at 144, so they end
        // by 171, before the state line at 182.
        for (int i = 0; i < Math.min(3, notes.size()); i++) {
            g.text(font, notes.get(i), leftPos + 12, topPos + 144 + i * 9, 0xFF303030, false);
        }
        String state = d.getStringOr("state", "");
        line(g, TurretRuntime.text(state.isEmpty() ? "inscription_confirm" : state), 182);
    }
}
