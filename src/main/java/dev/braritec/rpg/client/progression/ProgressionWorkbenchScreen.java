/*
 * Shows the player's primary attributes and specialization choice for one table position, and
 * turns button clicks into requests through the injected sender. Server state arrives through
 * accept and is stored as the snapshot. The snapshot drives both the drawn text and which buttons
 * are enabled. Until the first state arrives, every action button stays disabled and only a
 * loading line is drawn. While the screen is open, tick closes it once the table is out of reach
 * and asks for a refresh every 20 ticks. Layout is recomputed from the current window size, with
 * attributes on the left half and specializations and respec on the right.
 */
package dev.braritec.rpg.client.progression;

import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.network.ProgressionWorkbenchAction;
import dev.braritec.rpg.network.ProgressionWorkbenchRequestPayload;
import dev.braritec.rpg.network.ProgressionWorkbenchStatePayload;
import dev.braritec.rpg.progression.PlayerProgressionData;
import dev.braritec.rpg.progression.ProgressionWorkbenchAccess;
import dev.braritec.rpg.specialization.RpgSpecialization;
import dev.braritec.rpg.ui.ResponsiveScreenFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class ProgressionWorkbenchScreen extends Screen {
    private static final int PANEL_WIDTH = 380;
    private static final int PANEL_HEIGHT = 226;
    private final BlockPos tablePos;
    private final Consumer<ProgressionWorkbenchRequestPayload> sender;
    /**
     * Null until the first state for this table arrives. Both refreshButtons and rendering treat
     * null as not loaded.
     */
    private ProgressionWorkbenchStatePayload snapshot;
    /**
     * Ticks since the last automatic refresh request, reset to 0 when it reaches 20.
     */
    private int refreshTicks;
    private final List<AttributeButton> attributeButtons = new ArrayList<>();
    private final List<SpecializationButton> specializationButtons = new ArrayList<>();
    /**
     * Also marks that init has run: refreshButtons does nothing while this is null.
     */
    private Button respecButton;

    public ProgressionWorkbenchScreen(
            BlockPos tablePos,
            Consumer<ProgressionWorkbenchRequestPayload> sender
    ) {
        super(Component.translatable("progression_workbench.braritec_rpg.title"));
        this.tablePos = tablePos.immutable();
        this.sender = Objects.requireNonNull(sender);
    }

    @Override
    protected void init() {
        // init can run again, for example on resize, so old bindings are cleared. Otherwise
        // refreshButtons would keep toggling buttons that are no longer on screen.
        attributeButtons.clear();
        specializationButtons.clear();
        ResponsiveScreenFrame frame = frame();
        int left = frame.x();
        int top = frame.y();
        // Example: with frame x 0 and width 380, the divider is at 190 and the right column starts
        // at 200. Its width is whatever remains up to 18 pixels before frame.right().
        int divider = left + frame.width() / 2;
        int rightX = divider + 10;
        int rightWidth = frame.right() - 18 - rightX;
        int respecY = frame.bottom() - 50;

        for (int index = 0; index < PrimaryAttribute.values().length; index++) {
            PrimaryAttribute attribute = PrimaryAttribute.values()[index];
            // One "+" button per attribute, in rows 17 pixels apart starting at top + 48. Each
            // ends 9 pixels left of the divider, and its tooltip shows the name, description and a
            // cost of 1.
            Button button = addRenderableWidget(Button.builder(
                            Component.literal("+"),
                            ignored -> spend(attribute)
                    )
                    .bounds(divider - 29, top + 48 + index * 17, 20, 16)
                    .tooltip(Tooltip.create(Component.translatable(attribute.translationKey())
                            .append("\n")
                            .append(Component.translatable(attribute.tooltipTranslationKey()))
                            .append("\n")
                            .append(Component.translatable(
                                    "progression_workbench.braritec_rpg.attribute_cost", 1))))
                    .build());
            attributeButtons.add(new AttributeButton(attribute, button));
        }

        RpgSpecialization[] choices = {
                RpgSpecialization.VANGUARD,
                RpgSpecialization.RANGER,
                RpgSpecialization.SAGE
        };
        for (int index = 0; index < choices.length; index++) {
            RpgSpecialization specialization = choices[index];
            // As ações de especialização seguem a primeira constante de ProgressionWorkbenchAction, na ordem de choices.
            ProgressionWorkbenchAction action = ProgressionWorkbenchAction.values()[index + 1];
            Button button = addRenderableWidget(Button.builder(
                            Component.translatable(specialization.translationKey()),
                            ignored -> request(action)
                    )
                    .bounds(rightX, top + 49 + index * 27, rightWidth, 22)
                    .tooltip(Tooltip.create(Component.translatable(
                            specialization.translationKey() + ".tooltip")))
                    .build());
            specializationButtons.add(new SpecializationButton(specialization, button));
        }

        respecButton = addRenderableWidget(Button.builder(
                        Component.translatable("progression_workbench.braritec_rpg.respec.short"),
                        ignored -> request(ProgressionWorkbenchAction.RESPEC)
                )
                .bounds(rightX, respecY, rightWidth, 20)
                .build());
        // The left footer button asks the server to open fletching. The right one only closes the
        // screen locally and sends nothing.
        addRenderableWidget(Button.builder(
                        Component.translatable("fletching.braritec_rpg.short"),
                        ignored -> request(ProgressionWorkbenchAction.OPEN_FLETCHING)
                )
                .bounds(left + 12, frame.bottom() - 25, frame.width() / 2 - 18, 20)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.done"),
                        ignored -> onClose()
                )
                .bounds(divider + 6, frame.bottom() - 25, frame.width() / 2 - 18, 20)
                .build());
        // Applies enablement at once, so a screen rebuilt after a resize keeps the last snapshot's
        // state instead of showing every button active.
        refreshButtons();
    }

    private void spend(PrimaryAttribute attribute) {
        request(ProgressionWorkbenchAction.spend(attribute));
    }

    private void request(ProgressionWorkbenchAction action) {
        // Every request carries the table position, which is the same key accept checks on
        // incoming state.
        sender.accept(new ProgressionWorkbenchRequestPayload(tablePos, action));
    }

    public void accept(ProgressionWorkbenchStatePayload state) {
        // State for a different table is ignored, so a late reply for an earlier table cannot
        // overwrite this screen.
        if (!state.pos().equals(tablePos)) {
            return;
        }
        // Inaccessible state closes the screen instead of leaving old values on display.
        if (!state.accessible()) {
            onClose();
            return;
        }
        snapshot = state;
        refreshButtons();
    }

    @Override
    public void tick() {
        super.tick();
        // Reach is checked locally every tick, so walking away closes the screen even without a
        // server reply.
        if (!ProgressionWorkbenchAccess.canReach(minecraft.player, tablePos)) {
            onClose();
            return;
        }
        refreshTicks++;
        // The counter starts at 0, so the 20th tick sends REFRESH and resets it: one poll per 20
        // client ticks.
        if (refreshTicks >= 20) {
            refreshTicks = 0;
            request(ProgressionWorkbenchAction.REFRESH);
        }
        // Runs every tick so the respec tooltip follows local changes such as switching into
        // creative.
        refreshButtons();
    }

    private void refreshButtons() {
        // accept or tick can run before init has created the buttons or while no player exists.
        // Nothing is touched in those cases.
        if (respecButton == null || minecraft == null || minecraft.player == null) {
            return;
        }
        // Without a snapshot, initial data and NONE only feed the tooltip. Every active flag below
        // also requires a snapshot.
        PlayerProgressionData data = snapshot == null
                ? PlayerProgressionData.initial()
                : snapshot.progression();
        RpgSpecialization current = snapshot == null
                ? RpgSpecialization.NONE
                : snapshot.specialization();
        for (AttributeButton binding : attributeButtons) {
            // Spending is allowed only while points remain and the attribute is below 20, the same
            // cap shown as "/20" in the rows.
            binding.button().active = snapshot != null
                    && data.availableAttributePoints() > 0
                    && data.primaryAttributes().value(binding.attribute()) < 20;
        }
        for (SpecializationButton binding : specializationButtons) {
            // Specializations are offered only while none is chosen and the requirements pass, so
            // one pick disables all three.
            binding.button().active = snapshot != null
                    && current == RpgSpecialization.NONE
                    && binding.specialization().requirementsMet(data.primaryAttributes());
        }
        respecButton.active = snapshot != null && data.spentAttributePoints() > 0;
        // Shows the free text when freeBalanceRespec() is true or the player is in creative.
        // Otherwise it shows the priced text with its two arguments.
        respecButton.setTooltip(Tooltip.create(data.freeBalanceRespec() || minecraft.player.isCreative()
                ? Component.translatable("progression_workbench.braritec_rpg.respec.free")
                : Component.translatable(
                "progression_workbench.braritec_rpg.respec",
                3,
                3)));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running, so tick keeps polling and checking
        // reach.
        return false;
    }

    @Override
    public void extractBackground(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta
    ) {
        extractTransparentBackground(graphics);
        ResponsiveScreenFrame frame = frame();
        VanillaPanels.panel(
                graphics,
                frame.x(),
                frame.y(),
                frame.width(),
                frame.height()
        );
        graphics.verticalLine(
                frame.x() + frame.width() / 2,
                frame.y() + 34,
                frame.bottom() - 28,
                0xFF_55_55_55
        );
        graphics.horizontalLine(
                frame.x() + 10,
                frame.right() - 11,
                frame.y() + 32,
                0xFF_55_55_55
        );
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta
    ) {
        // super draws the widgets. The labels below use the same frame math as init, so they line
        // up with the buttons.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (minecraft.player == null) {
            return;
        }
        ResponsiveScreenFrame frame = frame();
        int left = frame.x();
        int top = frame.y();
        int divider = left + frame.width() / 2;
        int rightX = divider + 10;
        int respecY = frame.bottom() - 50;
        // Before the first state arrives, only the loading line is drawn.
        if (snapshot == null) {
            VanillaPanels.centered(
                    graphics,
                    font,
                    Component.translatable("panel.braritec_rpg.loading"),
                    width / 2,
                    top + 113,
                    0xFF_50_50_50
            );
            return;
        }
        PlayerProgressionData data = snapshot.progression();
        RpgSpecialization specialization = snapshot.specialization();
        VanillaPanels.centered(
                graphics,
                font,
                title,
                width / 2,
                top + 12,
                0xFF_30_30_30
        );
        fittedText(graphics, Component.translatable(
                        "progression_workbench.braritec_rpg.points",
                        data.availableAttributePoints()),
                left + 16,
                top + 35,
                divider - left - 25,
                0xFF_49_38_19,
                mouseX,
                mouseY);
        for (int index = 0; index < PrimaryAttribute.values().length; index++) {
            PrimaryAttribute attribute = PrimaryAttribute.values()[index];
            // Label width ends 84 pixels short of the divider, so it stays clear of the value text
            // at divider - 63 and the "+" button at divider - 29.
            fittedText(graphics, Component.translatable(attribute.translationKey()),
                    left + 16,
                    top + 52 + index * 17,
                    divider - left - 84,
                    0xFF_30_30_30,
                    mouseX,
                    mouseY);
            String value = data.primaryAttributes().value(attribute) + "/20";
            graphics.text(
                    font,
                    value,
                    divider - 63,
                    top + 52 + index * 17,
                    0xFF_50_50_50,
                    false
            );
            int barLeft = left + 16;
            int barTop = top + 63 + index * 17;
            // Example: with divider - left at 190, barWidth is 104. Math.max keeps the width at
            // least 1 on a very narrow frame.
            int barWidth = Math.max(1, divider - left - 86);
            graphics.fill(barLeft, barTop, barLeft + barWidth, barTop + 3, 0xFF_55_55_55);
            // The clamp keeps values outside 0..20 within the bar. A value of 10 then fills 10 *
            // 104 / 20 = 52 pixels.
            int observed = Math.clamp(data.primaryAttributes().value(attribute), 0, 20);
            int filled = observed * barWidth
                    / Math.max(1, 20);
            graphics.fill(barLeft, barTop, barLeft + filled, barTop + 2, 0xFF_49_38_19);
        }

        int rightWidth = frame.right() - 18 - rightX;
        fittedText(graphics, Component.translatable(
                        "progression_workbench.braritec_rpg.specialization.current",
                        Component.translatable(specialization.translationKey())),
                rightX,
                top + 36,
                rightWidth,
                0xFF_49_38_19,
                mouseX,
                mouseY);
        // The requirement hint and the two synergy lines stack 10 pixels apart in the gap just
        // above the respec button.
        fittedText(graphics, Component.translatable(
                        "progression_workbench.braritec_rpg.specialization.requirement",
                        10),
                rightX,
                respecY - 31,
                rightWidth,
                0xFF_50_50_50,
                mouseX,
                mouseY);
        fittedText(graphics, Component.translatable(
                        "progression_workbench.braritec_rpg.team_synergy.pve"),
                rightX,
                respecY - 21,
                rightWidth,
                0xFF_20_55_22,
                mouseX,
                mouseY);
        fittedText(graphics, Component.translatable(
                        "progression_workbench.braritec_rpg.team_synergy.pvp"),
                rightX,
                respecY - 11,
                rightWidth,
                0xFF_24_4B_76,
                mouseX,
                mouseY);
    }

    private void fittedText(
            GuiGraphicsExtractor graphics,
            Component text,
            int x,
            int y,
            int maxWidth,
            int color,
            int mouseX,
            int mouseY
    ) {
        String full = text.getString();
        // Text wider than maxWidth is cut to the width left after the ellipsis, then "…" is
        // appended. For example, maxWidth 100 with a 4-pixel ellipsis keeps at most 96 pixels of
        // text.
        boolean clipped = font.width(full) > maxWidth;
        String shown = clipped
                ? font.plainSubstrByWidth(
                        full,
                        Math.max(1, maxWidth - font.width("…"))
                ) + "…"
                : full;
        graphics.text(font, shown, x, y, color, false);
        // Only clipped text gets a hover tooltip with the full component, over a box maxWidth wide
        // and 9 pixels tall from the text origin.
        if (clipped
                && mouseX >= x
                && mouseX < x + maxWidth
                && mouseY >= y
                && mouseY < y + 9) {
            graphics.setTooltipForNextFrame(font, text, mouseX, mouseY);
        }
    }

    private ResponsiveScreenFrame frame() {
        // init, the background and the render pass all call this, so they share the same fitted
        // panel for the current window size.
        return ResponsiveScreenFrame.fit(width, height, PANEL_WIDTH, PANEL_HEIGHT);
    }

    /**
     * Ties each button to what it controls, so refreshButtons can set enablement without relying
     * on positions.
     */
    private record AttributeButton(PrimaryAttribute attribute, Button button) {
    }

    private record SpecializationButton(
            RpgSpecialization specialization,
            Button button
    ) {
    }
}
