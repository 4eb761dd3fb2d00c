/*
 * Runs a client-side wizard for one cargo train order. The order's state lives only in the custom
 * data tag of the slot 0 item, and the chosen product sits in slot 1. init lays out numbered
 * buttons, update relabels and enables them from that tag on every container tick, and
 * extractRenderState draws the route, status and progress from the same tag. Presses send a
 * FreightAction with the menu id, the order's ticket UUID and the button number, except help,
 * which opens a local screen. A compact layout is used when the fitted height is below 300.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.TransportAdvice;
import dev.braritec.rpg.industry.rail.FreightAction;
import dev.braritec.rpg.industry.rail.FreightRuntime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Freight wizard screen for configuring and inspecting a cargo train order. */
public final class FreightScreen extends FittedFunctionScreen {
    /**
     * Buttons keyed by action number. update calls get on every number from 0 to 11 with no null
     * check, so init must build all twelve.
     */
    private final Map<Integer, Button> controls = new LinkedHashMap<>();
    /**
     * Set in init when imageHeight is under 300. It moves buttons, shortens labels, limits status
     * lines and drops the lower band and its text.
     */
    private boolean compact;
    private int pointerX;
    private int pointerY;

    public FreightScreen(ChestMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }
    @Override protected int preferredWidth() { return 470; }
    @Override protected int preferredHeight() { return 316; }
    @Override protected int minimumCanvasWidth() { return 490; }
    @Override protected int minimumCanvasHeight() { return 342; }

    /**
     * Returns a copy of the order tag, or an empty tag when the item has no custom data, so every
     * reader relies on defaulted getters.
     */
    private CompoundTag data() { return menu.getSlot(0).getItem()
            .getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); }

    private static Component t(String key, Object... value) { return FreightRuntime.text(key, value); }

    /**
     * Places a button relative to the panel corner with an empty label that update fills in.
     */
    private void button(int action, int x, int y, int width) {
        Button b = Button.builder(Component.empty(), v -> {
            CompoundTag d = data();
            // Help opens a details screen over this one and sends nothing to the server.
            if (action == 9) {
                minecraft.setScreenAndShow(new ContextDetailsScreen(this, t("title"),
                        decisionDetails(d), true));
                return;
            }
            // An empty or malformed ticket makes UUID.fromString throw, so the press is dropped
            // and the button greyed until the next tick's update recomputes active.
            try {
                FreightClient.send(new FreightAction(menu.containerId,
                        UUID.fromString(d.getStringOr("ticket", "")), action));
            } catch (IllegalArgumentException stale) {
                v.active = false;
            }
        }).bounds(leftPos + x, topPos + y, width, 20).build();
        controls.put(action, addRenderableWidget(b));
    }

    /**
     * Feeds both the help screen and narration. For an existing order it adds phase and reason,
     * the transport advice (keyed as paused while paused, else by reason) and the aboard,
     * delivered and trip counts.
     */
    private Component decisionDetails(CompoundTag d) {
        MutableComponent detail = Component.empty().append(t("route", d.getStringOr("source", ""),
                d.getStringOr("destination", "").isEmpty() ? t("none") : Component.literal(d.getStringOr("destination", ""))));
        if (d.getBooleanOr("existing", false)) detail.append("\n\n").append(t("inspection",
                t("phase." + d.getStringOr("phase", "idle")), t("reason." + d.getStringOr("reason", "waiting"))))
                .append("\n").append(TransportAdvice.observed(d.getBooleanOr("paused", false)
                        ? "paused" : d.getStringOr("reason", ""), t("reason." + d.getStringOr("reason", "waiting"))).document())
                .append("\n").append(t("progress", d.getIntOr("aboard", 0), d.getLongOr("delivered", 0),
                        d.getLongOr("trips", 0)));
        return detail.append("\n\n")
                .append(Component.translatable("identity.braritec_rpg.transport.cycle"))
                .append("\n\n").append(t("costs"))
                .append("\n\n").append(t("help"));
    }
    @Override public Component getNarrationMessage() {
        return title.copy().append(". ").append(decisionDetails(data()));
    }

    @Override protected void init() {
        // Clearing drops buttons from an earlier layout so each number maps to a button built in
        // this pass.
        super.init(); controls.clear();
        compact = imageHeight < 300;
        // With a 470-wide panel, half is 220 and third is 144: halves start at x 12 and 238 and
        // thirds at 12, 162 and 312, leaving 6-pixel gaps and 12-pixel margins.
        int half = (imageWidth - 30) / 2, third = (imageWidth - 36) / 3;
        int first = compact ? 80 : 100;
        button(0, 12, first, half); button(1, 18 + half, first, half); button(2, 12, first + 26, imageWidth - 24);
        button(3, 12, first + 56, third); button(4, 18 + third, first + 56, third); button(5, 24 + third * 2, first + 56, third);
        int actions = compact ? imageHeight - 52 : 192;
        button(6, 12, actions, half); button(7, 18 + half, actions, half);
        button(8, 12, actions + 26, half); button(10, 18 + half, actions + 26, half);
        // In compact mode the order and help buttons become 26-wide squares at the top right,
        // which is why the title is cut 92 pixels short there.
        if (compact) { button(11, imageWidth - 70, 8, 26); button(9, imageWidth - 38, 8, 26); }
        else { button(11, 12, imageHeight - 30, half); button(9, 18 + half, imageHeight - 30, half); }
        update();
    }

    /**
     * Runs on every container tick, so labels follow server changes to the tag within one tick.
     */
    private void update() {
        CompoundTag d = data(); boolean existing = d.getBooleanOr("existing", false);
        boolean paused = d.getBooleanOr("paused", false);
        String cart = d.getStringOr("cart", ""), dest = d.getStringOr("destination", "");
        ItemStack product = menu.getSlot(1).getItem();
        controls.get(0).setMessage(t("choose_cart", cart.isEmpty() ? t("none") : Component.literal(d.getStringOr("cart_label", cart))));
        controls.get(1).setMessage(t("choose_destination", dest.isEmpty() ? t("none") : Component.literal(dest)));
        controls.get(2).setMessage(t("choose_product", product.isEmpty() ? t("none") : product.getHoverName()));
        controls.get(3).setMessage(t(compact ? "batch_short" : "batch", d.getIntOr("batch", 32)));
        controls.get(4).setMessage(t(compact ? "reserve_short" : "reserve", d.getIntOr("reserve", 8)));
        controls.get(5).setMessage(t(compact ? "goal_short" : "goal", d.getIntOr("goal", 64)));
        controls.get(6).setMessage(t("confirm"));
        controls.get(7).setMessage(t(paused ? "resume" : "pause"));
        controls.get(8).setMessage(t(d.getBooleanOr("confirm_cancel", false)
                ? "cancel_confirm_button" : "cancel"));
        controls.get(10).setMessage(t("back"));
        controls.get(9).setMessage(compact ? Component.literal("?") : t("help_button"));
        controls.get(9).setTooltip(Tooltip.create(t("help_button")));
        controls.get(11).setMessage(compact ? Component.literal("…") : t("order_button",
                d.getIntOr("order_index", 0), d.getIntOr("order_count", 0)));
        controls.get(11).setTooltip(Tooltip.create(t("order_help")));
        // All stay inactive while FreightClient.available() is false. Otherwise 11 needs an order
        // to list, 9 and 10 are always on, and 0 to 5 only work before an order exists. 6 also
        // needs cart, destination and product, 7 needs an order, and 8 a paused order. && binds
        // before ||.
        controls.forEach((id, b) -> b.active = FreightClient.available() && (id == 11 ? d.getIntOr("order_count", 0) > 0 : id >= 9 || id <= 5 && !existing
                || id == 6 && !existing && !cart.isEmpty() && !dest.isEmpty() && !product.isEmpty()
                || id == 7 && existing || id == 8 && existing && paused));
        // Tooltips for the six settings repeat the live label before the help text, so they track
        // value changes.
        for (int i = 0; i < 6; i++) controls.get(i).setTooltip(Tooltip.create(controls.get(i).getMessage().copy()
                .append("\n").append(t(i == 0 ? "cart_help" : i == 1 ? "destination_help"
                        : i == 2 ? "product_help" : i == 3 ? "batch_help" : i == 4 ? "reserve_help" : "goal_help"))));
    }

    @Override protected void containerTick() { update(); }
    @Override public void extractBackground(GuiGraphicsExtractor g, int x, int y, float dt) {
        super.extractBackground(g, x, y, dt);
        VanillaPanels.panel(g, leftPos, topPos, imageWidth, imageHeight);
        // The upper band backs the route and status lines and ends at 74 when compact, 92
        // otherwise.
        g.fill(leftPos + 10, topPos + 34, leftPos + imageWidth - 10, topPos + (compact ? 74 : 92), 0xFFE8DDB5);
        if (!compact) g.fill(leftPos + 10, topPos + 248, leftPos + imageWidth - 10, topPos + imageHeight - 36, 0xFFE8DDB5);
    }
    @Override protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
        g.text(font, font.plainSubstrByWidth(title.getString(), imageWidth - (compact ? 92 : 24)), 12, 12, 0xFF303030, false);
    }
    private void line(GuiGraphicsExtractor g, Component value, int y) { VanillaPanels.fitted(g, font, value, leftPos + 16, topPos + y, imageWidth - 32, 0xFF303030, pointerX, pointerY); }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // The pointer is stored before any line() call, because line() passes it to
        // VanillaPanels.fitted.
        pointerX = mx; pointerY = my; super.extractRenderState(g, mx, my, dt);
        CompoundTag d = data(); line(g, t("route", d.getStringOr("source", ""), d.getStringOr("destination", "").isEmpty()
                ? t("none") : Component.literal(d.getStringOr("destination", ""))), 42);
        String feedback = d.getStringOr("feedback", "configure");
        // An existing order shows phase and reason unless the feedback is selection_changed or
        // authority. Those two, and every state without an order, show the feedback key, which
        // defaults to configure.
        Component status = d.getBooleanOr("existing", false) && !Set.of("selection_changed", "authority").contains(feedback)
                ? t("inspection", t("phase." + d.getStringOr("phase", "idle")), t("reason." + d.getStringOr("reason", "waiting")))
                : t(feedback);
        List<FormattedCharSequence> lines = font.split(status, imageWidth - 32);
        // Up to two wrapped lines fit in compact mode and three otherwise, 10 pixels apart.
        for (int i = 0; i < Math.min(compact ? 2 : 3, lines.size()); i++) g.text(font, lines.get(i), leftPos + 16, topPos + 59 + i * 10, 0xFF303030, false);
        if (!compact) {
            line(g, d.getBooleanOr("existing", false) ? t("progress", d.getIntOr("aboard", 0),
                    d.getLongOr("delivered", 0), d.getLongOr("trips", 0)) : t("costs"), 249);
            line(g, Component.translatable("identity.braritec_rpg.transport.cycle"), 266);
        }
    }
}
