/*
 * Client screen for spell inscription, built on a chest menu whose slots act as both inputs and
 * read-only state. Slot 34 holds the current formula preview. Slots 49, 46, 47 and 53 describe the
 * four operations, slots 30 and 31 gate the selector and next buttons, and slots 36 to 44 hold
 * glyph reference cards. A tab flag switches between a work view, which shows input slots and the
 * player inventory, and a reference grid; layout() moves slots on or off screen to match. Each
 * tick rereads these slots to enable buttons, set tooltips and remember the previous distinct
 * formula, which the details screen and narration append.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.spell.SpellFormula;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class SpellInscriptionScreen extends FittedFunctionScreen {
    /**
     * Copy of the last non-empty formula seen in slot 34, compared each tick to detect a change;
     * it keeps its value while slot 34 is empty.
     */
    private ItemStack shownFormula = ItemStack.EMPTY;
    /**
     * Formula shown before the current one; it stays empty until slot 34 changes from one
     * non-empty stack to a different one.
     */
    private ItemStack previousFormula = ItemStack.EMPTY;
    /**
     * True while the glyph reference tab is selected; it hides the inventory, leaves every slot
     * parked off screen and switches rendering to the reference grid.
     */
    private boolean reference;
    private Button engrave;
    private Button next;
    private Button selector;
    /**
     * Print, the two research levels, engrave and done, in that order; index 3 is also held as
     * engrave.
     */
    private final Button[] operations = new Button[5];
    /**
     * Work-view input slots; the last entry, 28, is positioned separately in layout(), and all
     * five get empty-slot help tooltips by position.
     */
    private static final int[] INPUTS = {10, 12, 14, 16, 28};

    public SpellInscriptionScreen(ChestMenu m, Inventory i, Component t, FunctionMenus.Definition ignored) {
        super(m, i, t);
    }
    /**
     * Reads the slot on every call with nothing cached, so each caller sees the slot's contents at
     * that moment.
     */
    private ItemStack value(int i) {
        return menu.getSlot(i).getItem();
    }

    private static Component text(String k) {
        return FieldworkScreen.text(k);
    }

    @Override
    public boolean showsInventory() {
        return !reference;
    }

    @Override
    protected void init() {
        super.init();
        // Three equal columns across the width minus 12 px margins; e.g. an imageWidth of 400
        // gives 125 px columns and 121 px buttons after the 4 px gap.
        int tab = (imageWidth - 24) / 3;
        addRenderableWidget(new FunctionTabButton(leftPos + 12, topPos + 32, tab - 4,
                text("inscription_work"), () -> !reference,
                b -> {
                    // Tab clicks are ignored while a quick-craft drag is in progress, so slots are
                    // not moved out from under the drag.
                    if (!isQuickCrafting) {
                        reference = false;
                        layout();
                    }
                }));
        addRenderableWidget(new FunctionTabButton(leftPos + 12 + tab, topPos + 32, tab - 4,
                text("glyph_reference"), () -> reference,
                b -> {
                    if (!isQuickCrafting) {
                        reference = true;
                        layout();
                    }
                }));
        selector = addRenderableWidget(Button.builder(Component.translatable(
                        "purpose.braritec_rpg.spell.title"), b -> send(30, 0))
                .bounds(leftPos + 12 + tab * 2, topPos + 32, tab - 4, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(
                        "forging.braritec_rpg.details"), b -> {
                    // Built at click time so the details screen shows the current formula, and the
                    // previous one, as they are now.
                    var body = formulaDocument();
                    minecraft.setScreenAndShow(new ContextDetailsScreen(
                            this, title, body, true));
                })
                .bounds(leftPos + imageWidth - 94, topPos + 6, 82, 20).build());
        next = addRenderableWidget(Button.builder(text("next_glyphs"), b -> send(31, 0))
                .bounds(leftPos + imageWidth - 144, topPos + imageHeight - 53, 132, 20).build());
        // Codes match the slots that describe each operation (49, 46, 47, 53); -1 marks done,
        // which closes the screen instead of sending.
        String[] keys = {"print", "research_ii", "research_iii", "engrave", "done"};
        int[] codes = {49, 46, 47, 53, -1};
        int w = (imageWidth - 24) / 5;
        for (int n = 0; n < 5; n++) {
            // Copied into a local because the lambda cannot capture the changing loop variable.
            int code = codes[n];
            operations[n] = addRenderableWidget(Button.builder(n == 4
                            ? Component.translatable("gui.done") : text(keys[n]),
                            b -> {
                                if (code < 0) onClose();
                                else send(code, 0);
                            })
                    .bounds(leftPos + 12 + n * w, topPos + imageHeight - 27, w - 4, 20)
                    .build());
        }
        engrave = operations[3];
        // Everything that depends on menu state starts disabled; containerTick enables it once the
        // slots report a formula and an available action.
        for (int n = 0; n < 4; n++) operations[n].active = false;
        selector.active = false;
        next.active = false;
        // Must run after the buttons exist because layout() reads next.
        layout();
    }

    private void layout() {
        // Every slot is parked far off screen first, so only the slots placed below can be
        // reached; extractBackground skips negative x when drawing slot frames.
        for (net.minecraft.world.inventory.Slot s : menu.slots) slot(s.index, -10000, -10000);
        next.visible = reference;
        if (!reference) {
            inventory();
            // Centres a 370 px row: four inputs 70 px apart at y 71, then slot 28 at start + 259,
            // y 96.
            int start = (imageWidth - 370) / 2;
            for (int n = 0; n < 4; n++) slot(INPUTS[n], start + n * 70, 71);
            slot(28, start + 259, 96);
        }
    }

    private Component formulaDocument() {
        var body = completeFormulaDocument(value(34));
        // copy() turns the Component into a MutableComponent so the previous formula can be
        // appended under a translated heading.
        if (!previousFormula.isEmpty()) {
            body = body.copy()
                    .append("\n\n")
                    .append(Component.translatable(
                            "identity.braritec_rpg.spell.previous_observation"))
                    .append("\n")
                    .append(completeFormulaDocument(previousFormula));
        }
        return body;
    }

    /**
     * Adds a preparation line only for schema 1 views with 0 to 12000 ticks, shown in seconds
     * (e.g. 600 ticks give 30.0); a missing view or key falls back to defaults that fail the
     * check.
     */
    private Component completeFormulaDocument(ItemStack observation) {
        var body = VanillaPanels.document(observation);
        var view = observation.getOrDefault(
                DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getCompoundOrEmpty("forest_spell_view");
        int preparation = view.getIntOr("preparation_ticks", -1);
        if (view.getIntOr("schema", 0) == 1
                && preparation >= 0
                && preparation <= 12000) {
            body = body.copy().append("\n")
                    .append(Component.translatable(
                            "materia.braritec_rpg.spell.preparation",
                            preparation / 20.0D));
        }
        return body;
    }

    @Override
    protected void containerTick() {
        // Closes as soon as currentContext() reports false, before any slot is read.
        if (!currentContext()) {
            onClose();
            return;
        }
        boolean known = !value(34).isEmpty();
        // Only a change to a different non-empty stack rotates the history; the first formula seen
        // is not recorded as previous because shownFormula is still empty.
        if (known && !ItemStack.isSameItemSameComponents(shownFormula, value(34))) {
            if (!shownFormula.isEmpty()) previousFormula = shownFormula.copy();
            shownFormula = value(34).copy();
        }
        // Same order as operations; each slot both enables its button and supplies its tooltip:
        // hover name plus lore lines, or an unobserved reason when empty.
        int[] codes = {49, 46, 47, 53};
        for (int n = 0; n < 4; n++) {
            ItemStack s = value(codes[n]);
            var help = (s.isEmpty()
                    ? ActionStatus.text("reason.unobserved")
                    : s.getHoverName()).copy();
            for (net.minecraft.network.chat.Component line : s.getOrDefault(
                            DataComponents.LORE, ItemLore.EMPTY).lines()) {
                help.append("\n").append(line);
            }
            operations[n].setTooltip(Tooltip.create(help));
            operations[n].active = known && !s.isEmpty();
        }
        // Replaces the loop's result for engrave, because a barrier in slot 34 also disables it
        // even when slot 53 is filled.
        engrave.active = known && !value(34).is(Items.BARRIER) && !value(53).isEmpty();
        selector.active = known && !value(30).isEmpty();
        next.active = known && !value(31).isEmpty();
    }

    @Override
    public Component getNarrationMessage() {
        return title.copy().append(". ").append(formulaDocument());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractBackground(g, mx, my, dt);
        VanillaPanels.panel(g, leftPos, topPos, imageWidth, imageHeight);
        // The workspace panel reaches further down in the reference view because no inventory is
        // drawn there.
        int bottom = reference ? imageHeight - 60 : inventoryTop() - 17;
        VanillaPanels.workspacePanel(g, leftPos + 10, topPos + 57, imageWidth - 20, bottom - 57);
        if (!reference) {
            for (net.minecraft.world.inventory.Slot s : menu.slots) {
                if (s.x >= 0) VanillaPanels.slot(g, leftPos + s.x - 1, topPos + s.y - 1);
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED,
                Identifier.fromNamespaceAndPath("braritec_rpg", "function/spell"), 10, 5, 22, 22);
        // Labels are drawn relative to the screen origin, so the mouse is shifted by leftPos and
        // topPos to match.
        VanillaPanels.fitted(g, font, title, 40, 10, imageWidth - 142,
                -13619152, mx - leftPos, my - topPos);
        if (!reference) {
            g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                    -13619152, false);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        // Without a formula only the unobserved message is drawn; the reference grid, result text
        // and empty-slot help are all skipped.
        if (value(34).isEmpty()) {
            g.textWithWordWrap(font, ActionStatus.text("reason.unobserved"),
                    leftPos + 14, topPos + 121, imageWidth - 28,
                    -11513776, false);
            return;
        }
        if (reference) {
            // Nine cards from slots 36 to 44 in three columns with 60 px rows; e.g. n = 4 lands in
            // column 1, row 1. Empty slots leave a gap instead of shifting later cards.
            int cell = (imageWidth - 24) / 3;
            for (int n = 0; n < 9; n++) {
                ItemStack s = value(36 + n);
                if (s.isEmpty()) continue;
                int x = leftPos + 12 + (n % 3) * cell;
                int y = topPos + 61 + (n / 3) * 60;
                VanillaPanels.panel(g, x, y, cell - 5, 54);
                g.fakeItem(s, x + 7, y + 8);
                fitted(g, s.getHoverName(), x + 28, y + 12, cell - 36, -13619152);
                var lore = s.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
                if (!lore.isEmpty()) fitted(g, lore.getFirst(), x + 7, y + 35, cell - 19, -11513776);
                if (mx >= x && mx < x + cell - 5 && my >= y && my < y + 54) {
                    g.setTooltipForNextFrame(font, s, mx, my);
                }
            }
            return;
        }
        // Same centring as layout(), so labels and plus signs line up with the input slots.
        int start = leftPos + (imageWidth - 370) / 2;
        String[] labels = {"weapon", "form", "affinity", "effect"};
        for (int n = 0; n < 4; n++) {
            g.text(font, text(labels[n]), start + n * 70 - 8, topPos + 58, -13619152, false);
            if (n < 3) g.text(font, "+", start + n * 70 + 32, topPos + 75, -11978727, false);
        }
        g.text(font, "→", start + 246, topPos + 75, -11978727, false);
        g.fakeItem(value(34), start + 300, topPos + 71);
        VanillaPanels.fitted(g, font, Component.translatable("spell.braritec_rpg.slot.4"),
                start + 145, topPos + 101, 108, -13619152, mx, my);
        // When read returns null, the plain item name is used; otherwise the formula name is put
        // in front of it.
        SpellFormula formula = SpellFormula.read(value(34));
        Component resultName = formula == null
                ? value(34).getHoverName()
                : formula.name().copy().append(" · ").append(value(34).getHoverName());
        VanillaPanels.fitted(g, font, resultName, leftPos + 12, topPos + 121,
                imageWidth - 24, value(34).is(Items.BARRIER) ? -7725024 : -13619152,
                mx, my);
        int y = topPos + 134;
        int max = topPos + inventoryTop() - 15;
        var lore = value(34).getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
        var fields = previewFields(lore);
        // Cards are used only when previewFields recognises the first lore line; any other lore is
        // wrapped line by line.
        if (fields.size() == 4) {
            int width = (imageWidth - 30) / 2;
            // Two card rows share the space left after a 17 px reserve, clamped to 18..34; e.g.
            // 100 px gives (100 - 17) / 2 - 3 = 38, clamped to 34.
            int cardHeight = Math.clamp((max - y - 17) / 2 - 3, 18, 34);
            String[] marks = {"<>", "*", "~", "…"};
            for (int n = 0; n < 4; n++) {
                VanillaPanels.observationCard(g, font, fields.get(n), marks[n],
                        leftPos + 12 + (n % 2) * (width + 6), y + (n / 2) * (cardHeight + 3),
                        width, cardHeight, mx, my);
            }
            // The second lore line, if any, goes under the cards, since the first is already shown
            // as the cards.
            if (lore.size() > 1) {
                VanillaPanels.fitted(g, font, lore.get(1), leftPos + 14, y + 2 * (cardHeight + 3) + 1,
                        imageWidth - 28, -13619152, mx, my);
            }
        } else {
            for (var line : lore) {
                for (var wrapped : font.split(line, imageWidth - 28)) {
                    // Lines past max are not drawn but still advance y, so every later line is
                    // skipped as well.
                    if (y + 9 <= max) {
                        g.text(font, wrapped, leftPos + 14, y, -13619152, false);
                    }
                    y += 10;
                }
            }
        }
        // Hover box around the result item drawn at start + 300, topPos + 71.
        if (mx >= start + 296 && mx < start + 322 && my >= topPos + 65 && my < topPos + 93) {
            g.setTooltipForNextFrame(font, value(34), mx, my);
        }
        // Help shows only over empty input slots, keyed slot_help_0 to slot_help_4 by position in
        // INPUTS.
        for (int n = 0; n < 5; n++) {
            var s = menu.getSlot(INPUTS[n]);
            if (s.getItem().isEmpty()
                    && mx >= leftPos + s.x && mx < leftPos + s.x + 16
                    && my >= topPos + s.y && my < topPos + s.y + 16) {
                g.setTooltipForNextFrame(text("slot_help_" + n), mx, my);
            }
        }
    }

    /**
     * Returns four translated stat lines only when the first lore line is the preview key with
     * exactly four numeric arguments; anything else gives an empty list, which sends the caller to
     * plain lore.
     */
    private List<Component> previewFields(List<Component> lore) {
        if (lore.isEmpty()
                || !(lore.getFirst().getContents() instanceof TranslatableContents content)
                || !content.getKey().equals("spell.braritec_rpg.preview")) {
            return List.of();
        }
        // Cloned so that replacing the third argument below leaves the lore component's own array
        // untouched.
        Object[] args = content.getArgs().clone();
        if (args.length != 4) return List.of();
        for (Object arg : args) {
            // Strings must be plain decimals with up to six digits and up to four decimals, e.g.
            // 12.5; any other argument rejects the whole preview.
            if (!(arg instanceof Number)
                    && !(arg instanceof String s
                            && s.matches("[0-9]{1,6}(\\.[0-9]{1,4})?"))) {
                return List.of();
            }
        }
        String[] names = {"range", "stones", "duration", "recovery"};
        var view = value(34).getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag().getCompoundOrEmpty("forest_spell_view");
        int preparation = view.getIntOr("preparation_ticks", -1);
        // Same schema 1 and 0..12000 tick rule as completeFormulaDocument; when it holds, the
        // third field shows preparation in seconds instead of duration.
        if (view.getIntOr("schema", 0) == 1
                && preparation >= 0
                && preparation <= 12000) {
            names[2] = "preparation";
            args[2] = preparation / 20.0D;
        }
        var out = new ArrayList<Component>();
        for (int n = 0; n < 4; n++) {
            out.add(Component.translatable("materia.braritec_rpg.spell." + names[n], args[n]));
        }
        return out;
    }

    /**
     * Truncates to the pixel width; when a cut is needed, it refits 8 px narrower to leave room
     * for the ellipsis, never going below 1 px.
     */
    private void fitted(GuiGraphicsExtractor g, Component c, int x, int y, int w, int color) {
        String full = c.getString();
        String fit = font.plainSubstrByWidth(full, w);
        if (!fit.equals(full)) fit = font.plainSubstrByWidth(full, Math.max(1, w - 8)) + "…";
        g.text(font, fit, x, y, color, false);
    }
}
