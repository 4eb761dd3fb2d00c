/*
 * Lays out a profession desk on top of the shared fieldwork canvas. A row of five buttons mirrors
 * descriptor slots 0–4, while the inherited descriptor list shows slot 5 and up, except 8. Every
 * client tick the buttons are rebound to their descriptors and labelled with the learned level
 * from ProfessionBenefits.clientData(). A non-empty descriptor 53 turns on the confirm and cancel
 * buttons and takes over the selection. The replacing flag links perform and chooseActive: perform
 * sets it when five or more pins exist, and the next press on an active slot sends the swap and
 * clears it.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionBenefits;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import dev.braritec.rpg.profession.ProfessionMasteryRules;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemLore;

/** Profession desk: five active profession slots over the shared fieldwork canvas. */
public final class ProfessionDeskScreen extends FieldworkScreen {
    /**
     * Index i always shows descriptor i; the buttons are created in configure and rebound in
     * containerTick.
     */
    private final FunctionEntryButton[] active = new FunctionEntryButton[5];
    private Button confirm;
    private Button cancel;
    /**
     * Set by perform when selection 51 is pressed with five or more pins, and cleared by the next
     * chooseActive; while it is set, drawAnnotations shows the replacement prompt.
     */
    private boolean replacing;

    public ProfessionDeskScreen(ChestMenu menu, Inventory inventory, Component title, FunctionMenus.Definition definition) {
        super(menu, inventory, title, definition);
    }

    @Override
    protected int extraTop() {
        // Reserves 64 pixels above the shared canvas; configure and drawAnnotations place the
        // active-slot row at topPos + 63.
        return 64;
    }

    @Override
    protected boolean footerCaption() {
        return false;
    }

    @Override
    protected boolean visibleDescriptor(int index) {
        // Descriptors 0–4 are shown by the active buttons instead, and descriptor 8 is never
        // listed.
        return index >= 5 && index != 8;
    }

    @Override
    protected void configure() {
        // Splits the inner width into five equal columns; with imageWidth 274, cell is 50, so
        // buttons sit at x offsets 12, 62, 112, 162 and 212 and are 47 wide, leaving a 3-pixel
        // gap. drawAnnotations repeats this formula, so both must change together.
        int cell = (imageWidth - 24) / 5;
        for (int i = 0; i < 5; i++) {
            // Copied into an effectively final local so each lambda captures its own slot number.
            int index = i;
            FunctionEntryButton entry = addRenderableWidget(new FunctionEntryButton(pressed -> chooseActive(index)));
            entry.setPosition(leftPos + 12 + cell * i, topPos + 63);
            entry.setWidth(cell - 3);
            entry.setHeight(32);
            active[i] = entry;
        }
        confirm = addRenderableWidget(Button.builder(text("confirm"), press -> send(53, 0))
                .bounds(leftPos + 12, topPos + imageHeight - 27, 110, 20).build());
        cancel = addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), press -> send(52, 0))
                .bounds(leftPos + 128, topPos + imageHeight - 27, 94, 20).build());
    }

    private void chooseActive(int index) {
        if (!replacing) {
            // In normal mode this finds the first descriptor in slots 9–40 that holds the same
            // item as the pressed slot, sends it and selects 42; if none matches, nothing is sent
            // and the selection stays.
            Item item = descriptor(index).getItem();
            for (int i = 9; i < 41; i++) {
                if (!descriptor(i).isEmpty() && descriptor(i).getItem() == item) {
                    send(i, 0);
                    selected = 42;
                    break;
                }
            }
        } else {
            // In replacement mode the pressed slot index is sent first, then 51, and the mode ends
            // with selection 43.
            send(index, 0);
            send(51, 0);
            replacing = false;
            selected = 43;
        }
        // Both paths reset paging and rebuild rows so the details follow the new selection.
        detailPage = 0;
        refreshRows();
    }

    @Override
    protected void perform(int button) {
        // Only a left press (button 0) on selection 51 with at least five pins is intercepted;
        // every other press goes to the inherited handler.
        if (selected == 51 && button == 0 && ProfessionBenefits.clientData().pins().size() >= 5) {
            replacing = true; // enter replacement mode; the next slot choice sends the swap
            return;
        }
        super.perform(button);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        List<Profession> roles = ProfessionBenefits.clientData().activeProfessions();
        for (int i = 0; i < 5; i++) {
            active[i].bind(descriptor(i), selected == i);
            active[i].visible = true;
            // An empty descriptor disables its button and shows the numbered placeholder, so an
            // empty third slot reads as slot 3.
            active[i].active = !descriptor(i).isEmpty();
            if (!active[i].active) {
                active[i].setMessage(text("profession_empty_slot", i + 1));
                active[i].setTooltip(Tooltip.create(text("profession_empty_slot_help")));
            }
            // Levels are paired by position with activeProfessions; slots past the end of that
            // list keep the message set by bind.
            if (i < roles.size() && active[i].active) {
                active[i].setMessage(descriptor(i).getHoverName().copy().append(" · "
                        + ProfessionBenefits.clientData().learnedLevel(roles.get(i))));
            }
        }
        // A stack in descriptor 53 marks a pending action that waits for confirm (53) or cancel
        // (52).
        boolean pending = !descriptor(53).isEmpty();
        confirm.visible = cancel.visible = pending;
        if (pending) {
            var help = descriptor(53).getHoverName().copy();
            // The tooltip is the pending stack's name followed by each lore line on its own line;
            // a stack with no lore gives just the name.
            for (Component line : descriptor(53).getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) {
                help.append("\n").append(line);
            }
            confirm.setTooltip(Tooltip.create(help));
            // This guard resets paging only when the selection first moves to 53, not on every
            // tick.
            if (selected != 53) {
                selected = 53;
                detailPage = 0;
                refreshRows();
            }
        } else if (selected == 43 || selected == 53) {
            selected = 42;
            detailPage = 0;
            refreshRows();
        }
    }

    @Override
    protected void refreshRows() {
        super.refreshRows();
        // While an action is pending, the inherited primary and secondary buttons are hidden, so
        // only confirm and cancel act.
        if (primary != null && !descriptor(53).isEmpty()) {
            secondary.visible = primary.visible = false;
        }
    }

    @Override
    protected void drawAnnotations(GuiGraphicsExtractor graphics, int mx, int my) {
        if (replacing) {
            VanillaPanels.fitted(graphics, font, text("replacement_choose"), leftPos + 12, topPos + 114, imageWidth - 24, 0xFF493819, mx, my);
        }
        ProfessionMasteryData data = ProfessionBenefits.clientData();
        List<Profession> list = data.activeProfessions();
        int cell = (imageWidth - 24) / 5;
        for (int i = 0; i < list.size() && i < 5; i++) {
            Profession p = list.get(i);
            // Fixed professions get the lock icon at the column's right edge; a paused one adds a
            // second icon 10 pixels to its left.
            String status = data.fixed(p) ? "lock" : "automatic";
            int x = leftPos + 12 + i * cell;
            int y = topPos + 63;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("braritec_rpg", "profession/status/" + status),
                    x + cell - 15, y + 21, 8, 8);
            if (data.paused(p)) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("braritec_rpg", "profession/status/paused"),
                        x + cell - 25, y + 21, 8, 8);
            }
            Component state = Component.literal(data.fixed(p) ? "[=] " : "[>] ")
                    .append(Component.translatable("materia.braritec_rpg.profession." + (data.fixed(p) ? "fixed" : "active")))
                    .append(" · ").append(Component.translatable("materia.braritec_rpg.profession." + (data.paused(p) ? "paused" : "learning")));
            VanillaPanels.fitted(graphics, font, state, x + 4, y + 36, cell - 10, 0xFF303030, mx, my);
            int level = data.learnedLevel(p);
            // Experience gained inside the current level, measured from that level's threshold.
            int progress = data.experience(p) - ProfessionMasteryRules.experienceForLevel(level);
            graphics.fill(x + 5, y + 27, x + cell - 28, y + 29, 0xFF555555);
            // The track runs from x + 5 to x + cell − 28, which is cell − 33 pixels; with cell 50
            // that is 17.
            int span = Math.max(0, cell - 33);
            // cap is the experience between this level and the next, at least 1 so it never
            // divides by zero; at level 50 or above the bar is drawn full instead.
            int cap = level >= 50 ? 1 : Math.max(1, ProfessionMasteryRules.experienceForLevel(level + 1)
                    - ProfessionMasteryRules.experienceForLevel(level));
            // For example, progress 30, cap 120 and span 17 fill 30·17/120 = 4 pixels with integer
            // division; negative progress clamps to 0 and overshoot clamps to span.
            graphics.fill(x + 5, y + 27, x + 5 + (level >= 50 ? span : Math.clamp(progress * span / cap, 0, span)), y + 29, 0xFF205522);
        }
    }
}
