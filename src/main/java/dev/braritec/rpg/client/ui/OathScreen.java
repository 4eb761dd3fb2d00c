/*
 * Shows the covenant altar as two cards, home and path, filled from the custom data tag on the
 * book in menu slot 9. Each card lists the vow's criteria progress, whether it is known, and two
 * buttons: learn (slots 18 and 19) and begin (slots 20 and 21). learnReason and beginReason rank
 * what blocks each step in the order the server checks it, and their key picks both the tooltip
 * and whether the button is enabled. The shared costs and the cooldown sit under the cards. Each
 * reader calls data() again, so drawing, narration and the per-tick button state all follow the
 * latest tag, and an empty tag reads as unobserved.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.client.help.HelpReaderScreen;
import dev.braritec.rpg.industry.oath.OathService;
import dev.braritec.rpg.industry.ui.ActionStatus;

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
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class OathScreen extends FittedFunctionScreen {
    private static final String[] VOWS = { "home", "path" };
    private final Button[] learn = new Button[2];
    private final Button[] begin = new Button[2];
    public OathScreen(ChestMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }
    @Override protected int preferredWidth() { return 520; }
    @Override protected int preferredHeight() { return 318; }
    @Override protected int minimumCanvasWidth() { return 500; }
    @Override protected int minimumCanvasHeight() { return 340; }
    private CompoundTag data() {
        return menu.getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }
    /**
     * Two cards with three 12-pixel gutters; at the preferred width of 520 each card is 242 wide.
     */
    private int cardWidth() { return (imageWidth - 36) / 2; }
    private int cardX(int column) { return leftPos + 12 + column * (cardWidth() + 12); }
    @Override protected void init() {
        super.init();
        // Home learns with slot 18 and begins with 20; path learns with 19 and begins with 21.
        for (int index = 0; index < 2; index++) { int vow = index; int half = (cardWidth() - 26) / 2;
            learn[index] = addRenderableWidget(Button.builder(OathService.text("learn_button"), button -> send(18 + vow, 0)).bounds(cardX(index) + 10, topPos + imageHeight - 62, half, 20).build());
            begin[index] = addRenderableWidget(Button.builder(OathService.text("begin_button"), button -> send(20 + vow, 0)).bounds(cardX(index) + 16 + half, topPos + imageHeight - 62, half, 20).build()); }
        addRenderableWidget(Button.builder(Component.translatable("forging.braritec_rpg.details"), button -> minecraft.setScreenAndShow(new ContextDetailsScreen(this, title, details(), true))).bounds(leftPos + imageWidth - 234, topPos + 10, 74, 20).build());
        addRenderableWidget(Button.builder(OathService.text("help_button"), button -> HelpReaderScreen.openTopic(this, "oaths")).bounds(leftPos + imageWidth - 154, topPos + 10, 66, 20).build());
        // Slot 26 is the altar's own close action, so the server ends the menu itself.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> send(26, 0)).bounds(leftPos + imageWidth - 80, topPos + 10, 68, 20).build());
    }
    /**
     * Follows OathService.learn: recovery, already known, criteria, then the paper.
     */
    private static String learnReason(CompoundTag data, String vow) {
        if (data.getBooleanOr("recovery", false)) return "recovery";
        if (data.getBooleanOr(vow, false)) return "already_known";
        if (!data.getBooleanOr(vow + "_criteria", false)) return "criteria_missing";
        if (!data.getBooleanOr("learn_materials", false)) return "paper";
        return "ready";
    }
    /**
     * Follows OathService.begin: recovery, unknown vow, the shared wait, an active vow effect,
     * then the vow's material reason, whose non-empty value is itself the key.
     */
    private static String beginReason(CompoundTag data, String vow) {
        if (data.getBooleanOr("recovery", false)) return "recovery";
        if (!data.getBooleanOr(vow, false)) return "criteria_missing";
        if (data.getIntOr("wait", 0) > 0) return "wait";
        if (data.getBooleanOr("protected", false)) return "protected";
        String missing = data.getStringOr(vow + "_material_reason", "context");
        return missing.isEmpty() ? "ready" : missing;
    }
    /**
     * Each reason key gets the argument its notice uses: the paper count, the wait in seconds or
     * the amethyst count.
     */
    private static Component reasonText(CompoundTag data, String key) {
        return switch (key) {
            case "paper" -> OathService.text(key, data.getIntOr("paper", 0));
            case "wait" -> OathService.text(key, data.getIntOr("wait", 0));
            default -> OathService.text(key, data.getIntOr("amethyst", 0));
        };
    }
    private static Component criteria(CompoundTag data, String vow) {
        return vow.equals("home")
                ? OathService.text("criteria_home", data.getIntOr("bread", 0), data.getIntOr("need_bread", 0), data.getIntOr("seeds", 0), data.getIntOr("need_seeds", 0))
                : OathService.text("criteria_path", data.getIntOr("maps", 0), data.getIntOr("need_maps", 0), data.getIntOr("walk", 0), data.getIntOr("need_walk", 0));
    }
    /**
     * Draw and duration are divided by 20.0, so 60 draw ticks show as 3.0; the cooldown uses
     * integer division, so 1210 ticks show as 60.
     */
    private static Component costs(CompoundTag data) {
        return OathService.text("costs", data.getIntOr("paper", 0), data.getIntOr("amethyst", 0), data.getIntOr("effort", 0),
                data.getIntOr("draw", 0) / 20.0D, data.getIntOr("duration", 0) / 20.0D, data.getIntOr("cooldown", 0) / 20);
    }
    private Component details() {
        CompoundTag data = data();
        if (data.isEmpty()) return ActionStatus.text("reason.unobserved");
        MutableComponent body = Component.empty();
        for (String vow : VOWS) {
            body.append(OathService.text("vow." + vow)).append("\n")
                .append(criteria(data, vow)).append("\n")
                .append(reasonText(data, learnReason(data, vow))).append("\n")
                .append(reasonText(data, beginReason(data, vow))).append("\n\n");
        }
        return body.append(costs(data)).append("\n\n").append(OathService.text("limits"));
    }
    @Override public Component getNarrationMessage() { return title.copy().append(". ").append(details()); }
    @Override protected void containerTick() {
        CompoundTag data = data();
        for (int index = 0; index < 2; index++) {
            String learnKey = learnReason(data, VOWS[index]);
            String beginKey = beginReason(data, VOWS[index]);
            learn[index].active = !data.isEmpty() && learnKey.equals("ready");
            begin[index].active = !data.isEmpty() && beginKey.equals("ready");
            learn[index].setTooltip(Tooltip.create(data.isEmpty() ? ActionStatus.text("reason.unobserved") : reasonText(data, learnKey)));
            begin[index].setTooltip(Tooltip.create(data.isEmpty() ? ActionStatus.text("reason.unobserved") : reasonText(data, beginKey)));
        }
    }
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { super.extractBackground(graphics, mouseX, mouseY, partialTick); VanillaPanels.panel(graphics, leftPos, topPos, imageWidth, imageHeight); for (int column = 0; column < 2; column++) graphics.fill(cardX(column), topPos + 40, cardX(column) + cardWidth(), topPos + imageHeight - 34, 0xFFE8DDB5); }
    @Override protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        VanillaPanels.fitted(graphics, font, title, 12, 15, imageWidth - 260, 0xFF303030, mouseX - leftPos, mouseY - topPos);
    }
    private int wrapped(GuiGraphicsExtractor graphics, Component text, int x, int y, int width) {
        for (FormattedCharSequence line : font.split(text, width)) { graphics.text(font, line, x, y, 0xFF303030, false); y += 9; }
        return y;
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        CompoundTag data = data();
        if (data.isEmpty()) { VanillaPanels.fitted(graphics, font, ActionStatus.text("reason.unobserved"), leftPos + 20, topPos + 49, imageWidth - 40, 0xFF303030, mouseX, mouseY); return; }
        for (int index = 0; index < 2; index++) {
            String vow = VOWS[index];
            int x = cardX(index) + 10;
            graphics.text(font, OathService.text("vow." + vow), x, topPos + 49, 0xFF303030, false);
            graphics.item(new ItemStack(index == 0 ? Items.BREAD : Items.MAP), cardX(index) + cardWidth() - 26, topPos + 45);
            int y = wrapped(graphics, criteria(data, vow), x, topPos + 76, cardWidth() - 20) + 6;
            y = wrapped(graphics, reasonText(data, learnReason(data, vow)), x, y, cardWidth() - 20) + 4;
            wrapped(graphics, reasonText(data, beginReason(data, vow)), x, y, cardWidth() - 20);
        }
        VanillaPanels.fitted(graphics, font, costs(data), leftPos + 12, topPos + imageHeight - 26, imageWidth - 24, 0xFF303030, mouseX, mouseY);
    }
}
