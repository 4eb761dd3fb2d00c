/*
 * Adds a text search to a container screen. It shows an edit box and a clear button that displays
 * the match count, places them near the container image, outlines matching slots and dims the
 * rest. install builds the widgets. layout repositions them and recounts matches on every call.
 * matches tests a slot against the current query using a per-slot text cache. click, drag, release
 * and key route input to the field. The field's responder rebuilds the query on each edit, so
 * every read sees the latest text.
 */
package dev.braritec.rpg.client.inventorysearch;

import dev.braritec.rpg.client.inventory.InventoryManagementOverlay;
import dev.braritec.rpg.client.inventory.InventoryScreenAccess;
import dev.braritec.rpg.client.ui.FittedFunctionScreen;
import dev.braritec.rpg.client.ui.MaterialThermalScreen;
import dev.braritec.rpg.inventory.InventorySearchText;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ContainerSearchPanel {
    private final AbstractContainerScreen<?> screen;
    /**
     * Holds search text per slot index, with a copy of the stack it was built from, so a changed
     * item or changed components triggers a rebuild.
     */
    private final Map<Integer, Cached> names = new HashMap<>();

    private record Cached(ItemStack stack, String text) {}

    /**
     * Starts inactive and is replaced on every edit through the field's responder.
     */
    private InventorySearchText query = InventorySearchText.query("");
    private EditBox field;
    private Button clear;
    /**
     * count is the number of matches among active slots and is recomputed by layout; hidden is the
     * subset of those slots placed at negative coordinates.
     */
    private int count;
    private int hidden;
    /**
     * Set by a left click inside the panel, so the drag and release events that follow go to the
     * field until the button is released.
     */
    private boolean pressed;
    /**
     * These are the last tooltip strings applied, so layout creates a new Tooltip only when the
     * text changes.
     */
    private String tooltipText = "";
    private String clearTooltipText = "";

    public ContainerSearchPanel(AbstractContainerScreen<?> screen) {
        this.screen = screen;
    }

    /**
     * Runs on every screen init and reuses the old field's text, so re-initialising the same panel
     * keeps the query. The starting positions are placeholders that the final layout call
     * overwrites.
     */
    public void install(Consumer<AbstractWidget> widgets) {
        String previous = field == null ? "" : field.getValue();
        Font font = Minecraft.getInstance().font;

        field = new EditBox(
                font,
                4,
                2,
                142,
                12,
                net.minecraft.network.chat.Component.translatable("inventory_search.braritec_rpg.title")
        );
        field.setMaxLength(80);
        field.setHint(net.minecraft.network.chat.Component.translatable("inventory_search.braritec_rpg.hint"));
        // The responder is set before setValue, so restoring the previous text also rebuilds the
        // query.
        field.setResponder(s -> query = InventorySearchText.query(s));
        field.setValue(previous);
        clear = Button.builder(net.minecraft.network.chat.Component.literal("×"), b -> {
            field.setValue("");
            focus();
        }).createNarration(supplier -> net.minecraft.network.chat.Component
                .translatable("inventory_search.braritec_rpg.clear")
                .append(" · ")
                .append(net.minecraft.network.chat.Component.translatable(
                        "inventory_search.braritec_rpg.matches",
                        count
                ))).bounds(148, 2, 32, 12).build();
        // Cleared so the first layout attaches tooltips to the new widgets even when the text is
        // unchanged.
        tooltipText = "";
        clearTooltipText = "";
        widgets.accept(field);
        widgets.accept(clear);
        layout();
    }

    public EditBox field() {
        return field;
    }

    public int matches() {
        return count;
    }

    public int hiddenMatches() {
        return hidden;
    }

    public boolean active() {
        return query.active();
    }

    public boolean focused() {
        return field != null && field.isFocused();
    }

    public void layout() {
        if (field == null) {
            return;
        }
        // Only fitted screens can hide the panel, which happens when they are not showing the
        // inventory; hiding also drops focus and zeroes the counts.
        boolean show = !(screen instanceof FittedFunctionScreen fitted) || fitted.showsInventory();
        field.visible = show;
        clear.visible = show;
        if (!show) {
            field.setFocused(false);
            hidden = 0;
            count = 0;
            return;
        }
        // The screen must implement InventoryScreenAccess, or this cast throws.
        InventoryScreenAccess access = (InventoryScreenAccess) screen;
        int reserved = 8;
        // Width is the image width less 8, held between 64 and 176; a 176-wide image gives 168.
        int width = Math.clamp(
                access.braritecRpg$imageWidth() - reserved,
                64,
                176
        );
        // Keeps the panel at least 4 pixels inside both screen edges; when the screen is narrower
        // than the panel, the left edge stays at 4.
        int left = Math.clamp(access.braritecRpg$left() + 4, 4,
                Math.max(4, screen.width - width - 4));
        int below = access.braritecRpg$top() + access.braritecRpg$imageHeight() + 4;
        // The panel goes 4 pixels below the image when a 12-high row still ends 2 pixels above the
        // screen bottom. Otherwise it goes 38 pixels above the image top, but never higher than y
        // 2.
        int top = below + 12 <= screen.height - 2
                ? below : Math.max(2,
                access.braritecRpg$top() - 38);
        // Above the image the panel shares its row with a header, so the width is cut to end 4
        // pixels before the header starts, though never below 64.
        if (top < access.braritecRpg$top()) {
            int end = InventoryManagementOverlay.headerStart(screen, top, 12);
            width = Math.max(64,
                    Math.min(width, end - left - 4));
        }
        field.setPosition(left, top);
        // The field takes width minus 38 and the 32-wide button starts at width minus 32, leaving
        // a 6-pixel gap. With width 168, the field is 130 wide and the button starts at left plus
        // 136.
        field.setWidth(width - 38);
        clear.setPosition(left + width - 32, top);
        // Fitted and thermal screens supply their own position and use a fixed 124-wide field with
        // the button 130 to the right, which keeps the same 6-pixel gap.
        if (screen instanceof FittedFunctionScreen fitted) {
            field.setPosition(fitted.searchX(), fitted.searchY());
            field.setWidth(124);
            clear.setPosition(fitted.searchX() + 130, fitted.searchY());
        }
        if (screen instanceof MaterialThermalScreen thermal) {
            field.setPosition(thermal.searchX(), thermal.searchY());
            field.setWidth(124);
            clear.setPosition(thermal.searchX() + 130, thermal.searchY());
        }
        // Counts are rebuilt from scratch on each call and inactive slots are skipped; with no
        // active query both stay zero.
        hidden = 0;
        count = 0;
        if (query.active()) {
            for (var slot : screen.getMenu().slots) {
                if (slot.isActive() && matches(slot)) {
                    count++;
                    // matching slots placed off-screen are counted separately
                    if (slot.x < 0 || slot.y < 0) {
                        hidden++;
                    }
                }
            }
        }
        clear.active = query.active();
        // With 5 matches the label reads "5×"; with no active query it shows only the cross.
        clear.setMessage(net.minecraft.network.chat.Component.literal(query.active() ? count + "×" : "×"));
        String matchText = net.minecraft.network.chat.Component.translatable(
                "inventory_search.braritec_rpg.matches", count).getString();
        String hiddenText = hidden > 0
                ? " · " + net.minecraft.network.chat.Component
                .translatable("inventory_search.braritec_rpg.hidden", hidden).getString()
                : "";
        // The tooltip joins the screen title, the match count, the hidden count when there is one,
        // and the scope text.
        String tooltip = screen.getTitle().getString() + " · "
                + matchText + hiddenText + " · "
                + net.minecraft.network.chat.Component.translatable(
                "inventory_search.braritec_rpg.scope").getString();
        String clearTooltip = net.minecraft.network.chat.Component.translatable(
                "inventory_search.braritec_rpg.clear").getString()
                + " · " + matchText + hiddenText;
        // Comparing the strings first avoids building a new Tooltip on every call.
        if (!tooltip.equals(tooltipText)) {
            tooltipText = tooltip;
            field.setTooltip(Tooltip.create(net.minecraft.network.chat.Component.literal(tooltip)));
        }
        if (!clearTooltip.equals(clearTooltipText)) {
            clearTooltipText = clearTooltip;
            clear.setTooltip(Tooltip.create(net.minecraft.network.chat.Component.literal(clearTooltip)));
        }
    }

    public boolean matches(Slot slot) {
        // In fitted screens, slots at negative x never match, so they are neither counted nor
        // reported as hidden.
        if (screen instanceof FittedFunctionScreen && slot.x < 0) {
            return false;
        }
        ItemStack stack = slot.getItem();
        if (!query.active() || stack.isEmpty()) {
            return false;
        }
        Cached old = names.get(slot.index);
        // On a cache miss or a stale entry, the text is built from the displayed name, the item's
        // default name and its registry key, then normalized. The stack is copied so that later
        // changes to the slot's stack show up as differences.
        if (old == null || !ItemStack.isSameItemSameComponents(old.stack, stack)) {
            String text = stack.getHoverName().getString() + " "
                    + stack.getItem().getName(stack.getItem().getDefaultInstance()).getString() + " "
                    + BuiltInRegistries.ITEM.getKey(stack.getItem());
            old = new Cached(stack.copy(), InventorySearchText.normalize(text));
            names.put(slot.index, old);
        }
        return query.matches(old.text);
    }

    /**
     * The widgets are drawn here by hand because the screen registers them only for input; nothing
     * is drawn while the panel is hidden.
     */
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (field == null || !field.visible) {
            return;
        }
        field.extractRenderState(graphics, mouseX, mouseY, partialTick);
        clear.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public void highlight(GuiGraphicsExtractor graphics, Slot slot) {
        // Off-screen and empty slots are left untouched. A matching slot gets an 18-pixel outline
        // around it and a 16-pixel outline on it; any other filled slot gets a fill over its
        // 16-pixel square.
        if (!query.active() || slot.x < 0 || slot.y < 0 || slot.getItem().isEmpty()) {
            return;
        }
        if (matches(slot)) {
            graphics.outline(slot.x - 1, slot.y - 1, 18, 18, 0xFF78E8CF);
            graphics.outline(slot.x, slot.y, 16, 16, 0xFFF5FFEB);
        } else {
            graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0x48000000);
        }
    }

    public boolean contains(double mouseX, double mouseY) {
        // Spans from the field's left edge to the clear button's right edge, at the field's
        // height.
        return field != null && field.visible
                && mouseX >= field.getX() && mouseX < clear.getRight()
                && mouseY >= field.getY() && mouseY < field.getY() + field.getHeight();
    }

    private void focus() {
        screen.setFocused(field);
        field.setFocused(true);
    }

    /**
     * Any click inside the panel is consumed, but only the left button acts. The clear button gets
     * the first chance; if it declines, the field takes focus and receives the click to place its
     * cursor. A click elsewhere drops focus and returns false so the screen handles it.
     */
    public boolean click(MouseButtonEvent event, boolean doubled) {
        if (field == null) {
            return false;
        }
        if (contains(event.x(), event.y())) {
            if (event.button() == 0) {
                pressed = true;
                if (!clear.mouseClicked(event, doubled)) {
                    focus();
                    field.mouseClicked(event, doubled);
                }
            }
            return true;
        }
        if (focused()) {
            field.setFocused(false);
            screen.setFocused(null);
        }
        return false;
    }

    public boolean drag(MouseButtonEvent event, double dx, double dy) {
        // Drags reach the field only after a panel press, so selecting text never drags items.
        if (!pressed) {
            return false;
        }
        field.mouseDragged(event, dx, dy);
        return true;
    }

    public boolean release(MouseButtonEvent event) {
        if (!pressed) {
            return false;
        }
        // Cleared before forwarding, so later releases that did not start with a panel press are
        // ignored.
        pressed = false;
        field.mouseReleased(event);
        return true;
    }

    public boolean key(KeyEvent event) {
        // While the field is focused, every key except escape and focus cycling goes to it and is
        // consumed, so typing never triggers screen shortcuts; the two excluded keys fall through
        // to the screen.
        if (focused() && !event.isEscape() && !event.isCycleFocus()) {
            field.keyPressed(event);
            return true;
        }
        return false;
    }
}
