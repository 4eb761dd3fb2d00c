/*
 * Shows two cards, humidity and frost, filled from the custom data tag on the item in menu slot 9.
 * Each reader calls data() again, so drawing, narration, the details screen and the per-tick
 * button state all follow the latest tag. reason() ranks what blocks a mode, and its key picks
 * both the text shown and whether that card's prepare button is enabled. The buttons built in
 * init() must exist before containerTick() updates them.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.client.help.HelpReaderScreen;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.weather.WeatherService;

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

public final class WeatherScreen extends FittedFunctionScreen {
    private final Button[] prepare = new Button[2];
    public WeatherScreen(ChestMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }
    @Override protected int preferredWidth() { return 520; }
    @Override protected int preferredHeight() { return 318; }
    @Override protected int minimumCanvasWidth() { return 500; }
    @Override protected int minimumCanvasHeight() { return 340; }
    private CompoundTag data() {
        // An item without custom data yields an empty tag, which every caller treats as the
        // unobserved state.
        return menu.getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }
    /**
     * Splits the panel into two cards with three 12-pixel gutters; at the preferred width of 520
     * each card is (520 - 36) / 2 = 242 wide.
     */
    private int cardWidth() { return (imageWidth - 36) / 2; }
    /**
     * At a card width of 242, column 1 starts at leftPos + 12 + 254 = leftPos + 266.
     */
    private int cardX(int column) { return leftPos + 12 + column * (cardWidth() + 12); }
    @Override protected void init() {
        super.init();
        // mode copies index into an effectively final local so each lambda keeps its own value;
        // the humidity button sends 18 and the frost button 19, each with 0 as the second
        // argument.
        for (int index = 0; index < 2; index++) { int mode = index;
            prepare[index] = addRenderableWidget(Button.builder(WeatherService.text("prepare_button"), button -> send(18 + mode, 0)).bounds(cardX(index) + 10, topPos + imageHeight - 38, cardWidth() - 20, 20).build()); }
        // The header buttons run right to left and end 12 pixels from the right edge, leaving the
        // space left of imageWidth - 234 for the title.
        addRenderableWidget(Button.builder(Component.translatable("forging.braritec_rpg.details"), button -> minecraft.setScreenAndShow(new ContextDetailsScreen(this, title, details(), true))).bounds(leftPos + imageWidth - 234, topPos + 10, 74, 20).build());
        addRenderableWidget(Button.builder(WeatherService.text("help_button"), button -> HelpReaderScreen.openTopic(this, "local_weather")).bounds(leftPos + imageWidth - 154, topPos + 10, 66, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose()).bounds(leftPos + imageWidth - 80, topPos + 10, 68, 20).build());
    }
    /**
     * Builds the same per-mode text the cards draw as one component for the details screen and
     * narration; missing keys read as 0 here. Draw and duration are divided by 20.0, so a draw of
     * 40 shows as 2.0, while cooldown uses integer division, so 1210 shows as 60.
     */
    private Component details() {
        CompoundTag data = data();
        if (data.isEmpty()) return ActionStatus.text("reason.unobserved");
        MutableComponent body = Component.empty();
        for (String mode : new String[] { "humidity", "frost" }) {
            body.append(WeatherService.text("mode." + mode)).append("\n")
                .append(WeatherService.text("summary." + mode, data.getIntOr("soil", 0), data.getIntOr("targets", 0))).append("\n")
                .append(WeatherService.text("ingredients", data.getIntOr("amethyst", 0)));
            if (mode.equals("frost")) body.append("\n").append(WeatherService.text("extra_snow", data.getIntOr("snowballs", 0)));
            body.append("\n").append(WeatherService.text("effort_preview", data.getIntOr("effort", 0), data.getIntOr("draw", 0) / 20.0)).append("\n")
                .append(WeatherService.text("area_preview", data.getIntOr("duration", 0) / 20.0, data.getIntOr("radius", 0))).append("\n")
                .append(WeatherService.text("shared_wait", data.getIntOr("cooldown", 0) / 20)).append("\n")
                .append(WeatherService.text(reason(data, mode), data.getIntOr("wait", 0))).append("\n\n");
        }
        return body;
    }
    @Override public Component getNarrationMessage() { return title.copy().append(". ").append(details()); }

    /**
     * Checks in fixed priority: recovery, unknown mode, positive wait, occupied, then the mode's
     * materials entry. A non-empty materials entry is itself the key, an absent one gives context,
     * and only a present empty one gives ready; for example humidity_known true, wait 0, occupied
     * false and an empty humidity_materials give ready.
     */
    private String reason(CompoundTag data, String mode) {
        if (data.getBooleanOr("recovery", false)) return "recovery";
        if (!data.getBooleanOr(mode + "_known", false)) return "knowledge";
        if (data.getIntOr("wait", 0) > 0) return "wait";
        if (data.getBooleanOr("occupied", false)) return "capacity";
        String missing = data.getStringOr(mode + "_materials", "context");
        return missing.isEmpty() ? "ready" : missing;
    }
    @Override protected void containerTick() {
        CompoundTag data = data();
        for (int index = 0; index < 2; index++) {
            String key = reason(data, index == 0 ? "humidity" : "frost");
            // A button is enabled only when the tag was observed and reason() reports ready;
            // otherwise its tooltip shows the blocking key with the wait value as argument.
            prepare[index].active = !data.isEmpty() && key.equals("ready");
            prepare[index].setTooltip(Tooltip.create(data.isEmpty() ? ActionStatus.text("reason.unobserved") : WeatherService.text(key, data.getIntOr("wait", 0))));
        }
    }
    /**
     * Draws the base panel, then both card backgrounds from 40 pixels below the top to 10 above
     * the bottom, using the buttons' column geometry.
     */
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { super.extractBackground(graphics, mouseX, mouseY, partialTick); VanillaPanels.panel(graphics, leftPos, topPos, imageWidth, imageHeight); for (int column = 0; column < 2; column++) graphics.fill(cardX(column), topPos + 40, cardX(column) + cardWidth(), topPos + imageHeight - 10, 0xFFE8DDB5); }
    @Override protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Labels use panel-relative coordinates, so the mouse is shifted by leftPos and topPos;
        // the title width stops short of the header buttons.
        VanillaPanels.fitted(graphics, font, title, 12, 15, imageWidth - 260, 0xFF303030, mouseX - leftPos, mouseY - topPos);
    }

    private void line(GuiGraphicsExtractor graphics, Component text, int x, int y) {
        graphics.text(font, text, x, y, 0xFF303030, false);
    }

    private void wrapped(GuiGraphicsExtractor graphics, Component text, int x, int y) {
        // Wraps to the card's inner width and steps 9 pixels per line; the caller's y is
        // unchanged, so callers leave room for the lines.
        for (FormattedCharSequence line : font.split(text, cardWidth() - 20)) { graphics.text(font, line, x, y, 0xFF303030, false); y += 9; }
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        CompoundTag data = data();
        // Without observed data only the unobserved message is drawn, in screen coordinates, and
        // the cards stay blank.
        if (data.isEmpty()) { VanillaPanels.fitted(graphics, font, ActionStatus.text("reason.unobserved"), leftPos + 20, topPos + 49, imageWidth - 40, 0xFF303030, mouseX, mouseY); return; }
        for (int index = 0; index < 2; index++) {
            String mode = index == 0 ? "humidity" : "frost";
            int x = cardX(index) + 10;
            int y = topPos;
            line(graphics, WeatherService.text("mode." + mode), x, y + 49);
            graphics.item(new ItemStack(index == 0 ? Items.WATER_BUCKET : Items.SNOWBALL), cardX(index) + cardWidth() - 26, y + 45);
            // Missing keys fall back to the constants passed here, such as a duration of 200 shown
            // as 10.0 and a cooldown of 1200 shown as 60.
            wrapped(graphics, WeatherService.text("summary." + mode, data.getIntOr("soil", 8), data.getIntOr("targets", 6)), x, y + 76);
            line(graphics, WeatherService.text("ingredients", data.getIntOr("amethyst", 2)), x, y + 138);
            if (index == 1) line(graphics, WeatherService.text("extra_snow", data.getIntOr("snowballs", 2)), x, y + 152);
            line(graphics, WeatherService.text("effort_preview", data.getIntOr("effort", 6), data.getIntOr("draw", 40) / 20.0), x, y + 174);
            line(graphics, WeatherService.text("area_preview", data.getIntOr("duration", 200) / 20.0, data.getIntOr("radius", 3)), x, y + 188);
            wrapped(graphics, WeatherService.text("shared_wait", data.getIntOr("cooldown", 1200) / 20), x, y + 205);
            wrapped(graphics, WeatherService.text(reason(data, mode), data.getIntOr("wait", 0)), x, y + 239);
        }
    }
}
