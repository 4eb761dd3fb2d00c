/*
 * Gives the survival and creative inventory screens an extra side panel with three pages: primary
 * attributes with spend buttons, derived statistics, and profession mastery. Every time a matching
 * screen is initialized, a new Controller adds its widgets to that screen and registers mouse,
 * render and removal hooks on it. Three weak maps keyed by screen hold the per-screen state that
 * outlives a single Controller: the latest layout, the selected page, and whether a mouse press
 * began on the panel. Each background pass recomputes the layout and repositions every widget
 * before anything is drawn, and the foreground pass then draws the chosen page with the same
 * layout. A transparent PanelClickGuard lies under the panel's buttons and absorbs clicks that
 * would otherwise reach the inventory.
 */
package dev.braritec.rpg.client.panel;

import dev.braritec.rpg.attributes.DerivedStats;
import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.client.hud.RpgStatusHud;
import dev.braritec.rpg.client.network.CrossLoaderClientState;
import dev.braritec.rpg.client.ui.InventoryTabButton;
import dev.braritec.rpg.client.ui.NeedsTooltip;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.energy.EnergyRules;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.help.HelpTopic;
import dev.braritec.rpg.help.ProgressiveHelpAttachments;
import dev.braritec.rpg.hud.StatusValue;
import dev.braritec.rpg.mmr.PlayerMmrAttachments;
import dev.braritec.rpg.mmr.PlayerMmrViewData;
import dev.braritec.rpg.network.SpendPrimaryAttributePayload;
import dev.braritec.rpg.panel.InventoryRpgPanelLayout;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionMasteryAttachments;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import dev.braritec.rpg.profession.ProfessionMasteryRules;
import dev.braritec.rpg.profession.ProfessionProgressView;
import dev.braritec.rpg.profession.ProfessionTable;
import dev.braritec.rpg.profession.ProfessionTier;
import dev.braritec.rpg.progression.OverflowRewardAttachments;
import dev.braritec.rpg.progression.OverflowRewardData;
import dev.braritec.rpg.progression.OverflowRewardType;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

/** Attribute, statistics and profession panel added to the survival and creative inventory screens. */
public final class RpgInventoryPanel {
    private static final int PANEL_BACKGROUND = 0xE6222222;
    private static final int PANEL_INNER = 0xD9303030;
    private static final int PANEL_BORDER = 0xFFF0F0F0;
    private static final int SECTION_COLOR = 0xFF493819;
    private static final int TEXT_COLOR = 0xFF303030;
    private static final int MUTED_TEXT_COLOR = 0xFF505050;
    /**
     * Layout from the most recent background refresh of each screen. It is read by
     * isPointInsidePanel and by the click and scroll hooks, so those tests always use the previous
     * frame's geometry. Weak keys let a discarded screen be collected, and the removal hook also
     * deletes the entry explicitly.
     */
    private static final Map<Screen, InventoryRpgPanelLayout> ACTIVE_LAYOUTS =
            new WeakHashMap<>();
    /**
     * Selected page per screen instance. When the same screen is initialized again, a new
     * Controller reads this map in its constructor, so the chosen page survives re-initialization
     * instead of falling back to ATTRIBUTES.
     */
    private static final Map<Screen, PanelPage> ACTIVE_PAGES =
            new WeakHashMap<>();
    /**
     * A screen is in this set from a press that began inside its visible panel until the next
     * mouse release. While it is present, isPointInsidePanel answers true wherever the cursor is,
     * so a drag that leaves the panel still counts as a panel interaction.
     */
    private static final Set<Screen> ACTIVE_PANEL_PRESSES = Collections.newSetFromMap(
            new WeakHashMap<>());

    private RpgInventoryPanel() {}

    /**
     * Registers one global AFTER_INIT listener, so it should run once during client setup. Every
     * later initialization of a matching screen installs a fresh Controller that adds its own
     * widgets to that screen.
     */
    public static void initialize() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof InventoryScreen inventoryScreen) {
                // The survival inventory is the only screen created with the recipe-book flag set,
                // and its container width argument is 176.
                Controller controller = new Controller(client, inventoryScreen, 176, true);
                controller.install();
            } else if (screen instanceof CreativeModeInventoryScreen creativeScreen) {
                // With the recipe-book flag false, refreshLayoutAndButtons never treats the recipe
                // book as open on the creative screen. Its layout is therefore always centred on a
                // container width of 195.
                Controller controller = new Controller(client, creativeScreen, 195, false);
                controller.install();
            }
        });
    }

    /** Whether the point lies inside the visible panel, or a press that started on the panel is still held. */
    public static boolean isPointInsidePanel(Screen screen, double mouseX, double mouseY) {
        // The bounds are half-open: a point on layout.right() or layout.bottom() is outside. A
        // held press returns true even when no layout has been stored for the screen.
        InventoryRpgPanelLayout layout = ACTIVE_LAYOUTS.get(screen);
        return ACTIVE_PANEL_PRESSES.contains(screen)
                || (layout != null && layout.visible()
                && mouseX >= layout.x() && mouseX < layout.right()
                && mouseY >= layout.y() && mouseY < layout.bottom());
    }

    /**
     * Per-screen owner of the panel's widgets and drawing. install() must run before the first
     * render callback, because refreshLayoutAndButtons and firstVisibleTabX dereference the tab
     * and catalogue buttons that install() assigns.
     */
    private static final class Controller {
        private final Minecraft client;
        private final AbstractContainerScreen<?> screen;
        private final int containerWidth;
        private final boolean hasRecipeBook;
        /**
         * Stored in PrimaryAttribute.values() order. A button's list index is also the row index
         * passed to layout.contentRowY, so the buttons and the drawn attribute rows line up.
         */
        private final List<AttributeButton> buttons = new ArrayList<>();
        private final PanelClickGuard clickGuard;
        private Button attributesTabButton;
        private Button statisticsTabButton;
        private Button professionsTabButton;
        private Button professionCatalogueButton;
        private PanelPage page = PanelPage.ATTRIBUTES;
        /**
         * The layout starts hidden and zero-sized until the first background refresh. If a
         * foreground pass ran first, it would draw only the MMR box.
         */
        private InventoryRpgPanelLayout layout = new InventoryRpgPanelLayout(
                0, 0, 0, 0, InventoryRpgPanelLayout.Mode.HIDDEN);

        private Controller(Minecraft client, AbstractContainerScreen<?> screen,
                           int containerWidth, boolean hasRecipeBook) {
            this.client = client;
            this.screen = screen;
            this.containerWidth = containerWidth;
            this.hasRecipeBook = hasRecipeBook;
            this.clickGuard = new PanelClickGuard(screen);
            // Restores the page chosen before this screen was last initialized, and falls back to
            // ATTRIBUTES when none was stored.
            this.page = ACTIVE_PAGES.getOrDefault(screen, PanelPage.ATTRIBUTES);
        }

        private void install() {
            for (PrimaryAttribute attribute : PrimaryAttribute.values()) {
                // The button captures its own attribute, so each one requests only that attribute.
                // The 10×10 bounds at the origin are placeholders; refreshLayoutAndButtons sets
                // the real size and position.
                Button button = Button.builder(Component.literal("+"), ignored -> request(attribute))
                        .bounds(0, 0, 10, 10)
                        .tooltip(Tooltip.create(Component.translatable(attribute.tooltipTranslationKey())))
                        .createNarration(ignored -> Component.translatable(
                                "panel.braritec_rpg.increase",
                                Component.translatable(attribute.translationKey())))
                        .build();
                // The button starts hidden because only refreshLayoutAndButtons knows whether the
                // panel is visible, which page is selected and whether points are available.
                button.visible = false;
                buttons.add(new AttributeButton(attribute, button));
                // Adding the button to the screen's widget list lets the screen render it and
                // deliver clicks to it.
                Screens.getWidgets(screen).add(button);
            }

            attributesTabButton = new InventoryTabButton(Items.IRON_SWORD,
                Component.translatable("panel.braritec_rpg.tab.attributes.tooltip"),
                ignored -> selectPage(PanelPage.ATTRIBUTES));
            statisticsTabButton = new InventoryTabButton(Items.SPYGLASS,
                Component.translatable("panel.braritec_rpg.tab.statistics.tooltip"),
                ignored -> selectPage(PanelPage.STATISTICS));
            professionsTabButton = new InventoryTabButton(Items.IRON_PICKAXE,
                Component.translatable("panel.braritec_rpg.tab.professions.tooltip"),
                ignored -> selectPage(PanelPage.PROFESSIONS));
            Screens.getWidgets(screen).add(attributesTabButton);
            Screens.getWidgets(screen).add(statisticsTabButton);
            Screens.getWidgets(screen).add(professionsTabButton);
            // When clicked, this button sends the chat command "profesiones" if a player exists.
            // It is shown only on the professions page, and its placeholder bounds are replaced on
            // every refresh.
            professionCatalogueButton = Button.builder(
                        Component.translatable("profession.braritec_rpg.catalogue"),
                        ignored -> { if (client.player != null) client.player.connection.sendCommand("profesiones"); })
                .bounds(0, 0, 80, 14)
                .tooltip(Tooltip.create(Component.translatable("profession.braritec_rpg.selection_help")))
                .build();
            Screens.getWidgets(screen).add(professionCatalogueButton);
            // The guard is added after every other panel button. Screens usually offer a click to
            // their children in list order, so the buttons lying over the guard are asked first
            // and the guard only takes clicks that land on bare panel surface.
            Screens.getWidgets(screen).add(clickGuard);
            // Uses the layout stored on the previous frame to decide whether this press began on
            // the panel. Only a press that begins there is recorded.
            ScreenMouseEvents.beforeMouseClick(screen).register((current, event) -> {
                if (isPointInsideVisibleLayout(current, event.x(), event.y())) {
                    ACTIVE_PANEL_PRESSES.add(current);
                }
            });
            // Any release clears the pending press, wherever the cursor is, and the handled flag
            // is passed through unchanged.
            ScreenMouseEvents.afterMouseRelease(screen).register((current, event, handled) -> {
                ACTIVE_PANEL_PRESSES.remove(current);
                return handled;
            });
            // Returning false cancels scroll events whose position lies over the visible panel.
            // Scrolling elsewhere on the screen is left alone.
            ScreenMouseEvents.allowMouseScroll(screen).register((current, mouseX, mouseY, horizontal, vertical) ->
                    !isPointInsideVisibleLayout(current, mouseX, mouseY));
            // Explicit cleanup when the screen closes, so none of the three maps reports stale
            // state for it.
            ScreenEvents.remove(screen).register(current -> {
                ACTIVE_LAYOUTS.remove(current);
                ACTIVE_PAGES.remove(current);
                ACTIVE_PANEL_PRESSES.remove(current);
            });

            // The refresh runs on every frame before anything is drawn. Window size, recipe-book
            // state and active effects can all change between frames, and the foreground callback
            // reuses the layout computed here.
            ScreenEvents.afterBackground(screen).register((current, graphics, mouseX, mouseY, delta) -> {
                refreshLayoutAndButtons();
                drawBackground(graphics);
            });
            ScreenEvents.afterForeground(screen).register((current, graphics, mouseX, mouseY, delta) ->
                    drawContent(graphics, mouseX, mouseY));
        }

        private static boolean isPointInsideVisibleLayout(Screen screen, double mouseX, double mouseY) {
            InventoryRpgPanelLayout layout = ACTIVE_LAYOUTS.get(screen);
            return layout != null && layout.visible()
                    && mouseX >= layout.x() && mouseX < layout.right()
                    && mouseY >= layout.y() && mouseY < layout.bottom();
        }

        /**
         * Ignores the press unless this screen is still the current one and the player's open menu
         * is still this screen's menu. If the server accepts the spend payload, the payload is
         * sent. Otherwise the "rpg spend" command is sent, but only once cross-loader stats exist.
         * In any other case nothing is sent.
         */
        private void request(PrimaryAttribute attribute) {
            if (client.player == null || client.gui.screen() != screen
                    || client.player.containerMenu != screen.getMenu()) {
                return;
            }
            if (ClientPlayNetworking.canSend(SpendPrimaryAttributePayload.TYPE)) {
                ClientPlayNetworking.send(new SpendPrimaryAttributePayload(attribute.id()));
            } else if (client.player != null && CrossLoaderClientState.currentStats() != null) {
                client.player.connection.sendCommand("rpg spend " + attribute.id());
            }
        }

        /**
         * The page is written to the field and to the map, and the layout is refreshed at once so
         * the tab enablement and button visibility change within the same frame as the click.
         */
        private void selectPage(PanelPage next) {
            page = next;
            ACTIVE_PAGES.put(screen, next);
            refreshLayoutAndButtons();
        }

        /**
         * Works out the inventory's left edge, the width taken by the status effects and the panel
         * layout, stores that layout for the static hit tests, then sets visibility, enablement,
         * size, position and text for every widget this controller added.
         */
        private void refreshLayoutAndButtons() {
            boolean recipeBookOpen = hasRecipeBook && client.player != null
                    && screen instanceof InventoryScreen inventory
                    && client.player.getRecipeBook().isOpen(inventory.getMenu().getRecipeBookType());
            // Example with a screen 400 wide: with the recipe book open, 177 + (400 - 176 - 200) /
            // 2 = 189. With it closed, or on a screen narrower than 379, the left edge is (400 -
            // 176) / 2 = 112.
            int inventoryLeft = recipeBookOpen && screen.width >= 379
                    ? 177 + (screen.width - 176 - 200) / 2
                    : (screen.width - containerWidth) / 2;
            // The effects column is measured from the container's right edge, which is the left
            // edge plus the container width.
            int effectsWidth = activeEffectsWidth(inventoryLeft + containerWidth);
            layout = InventoryRpgPanelLayout.calculate(
                    screen.width, screen.height, inventoryLeft, containerWidth, recipeBookOpen, effectsWidth);
            ACTIVE_LAYOUTS.put(screen, layout);
            professionCatalogueButton.visible = layout.visible() && page == PanelPage.PROFESSIONS;
            professionCatalogueButton.active = professionCatalogueButton.visible;
            if (layout.visible()) {
                // The catalogue button sits 126 pixels below the panel top and spans the panel
                // width less 10. It never becomes narrower than 18 pixels.
                professionCatalogueButton.setPosition(layout.x() + 5, layout.y() + 126);
                professionCatalogueButton.setSize(Math.max(18, layout.width() - 10), 14);
            }

            // dataAvailable is false until progression data has been attached to the player. Until
            // then currentData can return placeholder values, and the spend buttons stay hidden.
            boolean dataAvailable = client.player != null
                    && PlayerProgressionAttachments.isAvailable(client.player);
            PlayerProgressionData data = currentData();
            clickGuard.visible = layout.visible();
            clickGuard.active = layout.visible();
            // The guard's message carries rank, available points and spent points. It is refreshed
            // every frame and is what the guard narrates.
            clickGuard.setMessage(Component.translatable(
                    "panel.braritec_rpg.narration", data.rpgRank(),
                    data.availableAttributePoints(), data.spentAttributePoints()));
            if (layout.visible()) {
                clickGuard.setSize(layout.width(), layout.height());
                clickGuard.setPosition(layout.x(), layout.y());
            }

            for (int index = 0; index < buttons.size(); index++) {
                AttributeButton binding = buttons.get(index);
                Button button = binding.button();
                // A spend button is shown only on the attributes page, with synced data and at
                // least one unspent point.
                button.visible = layout.visible() && page == PanelPage.ATTRIBUTES
                        && dataAvailable
                        && data.availableAttributePoints() > 0;
                // Enablement also requires the attribute's value to be below 20. An attribute at
                // 20 keeps a visible but disabled button while points remain.
                button.active = button.visible
                        && data.availableAttributePoints() > 0
                        && data.primaryAttributes().value(binding.attribute()) < 20;
                if (layout.visible()) {
                    button.setSize(12, 12);
                    // The button sits 16 pixels inside the panel's right edge and 2 pixels above
                    // its attribute row.
                    button.setPosition(layout.right() - 16, layout.contentRowY(index) - 2);
                }
            }
            // The statistics tab tooltip is rebuilt on every frame from current energy, thirst and
            // climate. The energy maximum is computed from the primary attributes and then passed
            // through CrossLoaderClientState.maximumEnergy.
            if (client.player != null) {
                int maximum = CrossLoaderClientState.maximumEnergy(
                        EnergyRules.maximumEnergy(data.primaryAttributes()));
                statisticsTabButton.setTooltip(Tooltip.create(
                        Component.translatable("panel.braritec_rpg.tab.statistics.tooltip")
                                .append("\n\n")
                                .append(NeedsTooltip.describe(client.player,
                                        PlayerEnergyAttachments.get(client.player).energyLevel(),
                                        maximum,
                                        PlayerThirstAttachments.get(client.player).thirstLevel()))
                                .append(RpgStatusHud.climateDescription(client.player))));
            }
            boolean compactTabs = layout.mode() == InventoryRpgPanelLayout.Mode.COMPACT;
            attributesTabButton.visible = layout.visible();
            // The tab of the page being shown is disabled. Only the other two tabs can be clicked.
            attributesTabButton.active = attributesTabButton.visible && page != PanelPage.ATTRIBUTES;
            attributesTabButton.setMessage(Component.translatable(compactTabs
                    ? "panel.braritec_rpg.tab.attributes.compact"
                    : "panel.braritec_rpg.tab.attributes"));
            statisticsTabButton.visible = layout.visible();
            statisticsTabButton.active = statisticsTabButton.visible && page != PanelPage.STATISTICS;
            statisticsTabButton.setMessage(Component.translatable(compactTabs
                    ? "panel.braritec_rpg.tab.statistics.compact"
                    : "panel.braritec_rpg.tab.statistics"));
            professionsTabButton.visible = layout.visible();
            professionsTabButton.active = professionsTabButton.visible && page != PanelPage.PROFESSIONS;
            professionsTabButton.setMessage(Component.translatable(compactTabs
                    ? "panel.braritec_rpg.tab.professions.compact"
                    : "panel.braritec_rpg.tab.professions"));
            if (layout.visible()) {
                // Example: a compact panel 60 wide gives min(20, (60 - 12) / 3) = 16 pixels per
                // tab. Wider layouts always use 28 pixels.
                int wideTab = compactTabs
                        ? Math.min(20, (layout.width() - 12) / 3)
                        : 28;
                attributesTabButton.setSize(wideTab, 14);
                statisticsTabButton.setSize(wideTab, 14);
                professionsTabButton.setSize(wideTab, 14);
                // Tabs are placed from right to left, starting 5 pixels inside the right edge,
                // with 2-pixel gaps. Example: with right = 300 and 28-pixel tabs, professions
                // lands at 267, statistics at 237 and attributes at 207.
                int tabX = layout.right() - 5;
                if (professionsTabButton.visible) {
                    tabX -= professionsTabButton.getWidth();
                    professionsTabButton.setPosition(tabX, layout.y() + 4);
                }
                tabX -= statisticsTabButton.getWidth() + 2;
                statisticsTabButton.setPosition(tabX, layout.y() + 4);
                if (attributesTabButton.visible) {
                    tabX -= attributesTabButton.getWidth() + 2;
                    attributesTabButton.setPosition(tabX, layout.y() + 4);
                }
            }
        }

        /**
         * Returns 0 when there is no player, no active effects, the screen hides effects, or fewer
         * than 32 pixels remain right of the container plus a 2-pixel gap. Between 32 and 119
         * pixels it reserves 32. Beyond that it reserves everything except 7 pixels. Example: 500
         * - (288 + 2) = 210 gives 203.
         */
        private int activeEffectsWidth(int containerRight) {
            if (client.player == null || client.player.getActiveEffects().isEmpty()) return 0;
            boolean canShow = screen instanceof InventoryScreen inventory && inventory.showsActiveEffects()
                    || screen instanceof CreativeModeInventoryScreen creative && creative.showsActiveEffects();
            int available = screen.width - (containerRight + 2);
            if (!canShow || available < 32) return 0;
            return available < 120 ? 32 : available - 7;
        }

        private PlayerProgressionData currentData() {
            // Without a player, placeholder initial data is returned, so callers never receive
            // null.
            if (client.player == null) return PlayerProgressionData.initial();
            return PlayerProgressionAttachments.get(client.player);
        }

        /**
         * The separator under the header is drawn 29 pixels below the top on the professions page
         * and 40 pixels below it on the other pages.
         */
        private void drawBackground(GuiGraphicsExtractor graphics) {
            if (!layout.visible()) return;
            VanillaPanels.panel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
            int separatorY = page == PanelPage.PROFESSIONS
                    ? layout.y() + 29 : layout.y() + 40;
            graphics.horizontalLine(layout.x() + 4, layout.right() - 5,
                            separatorY, SECTION_COLOR);
        }

        /**
         * The MMR box is drawn before the visibility check because it sits beside the inventory,
         * not inside the panel. The professions page needs only a player. The other two pages show
         * a loading line until progression data is attached.
         */
        private void drawContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            drawPersonalMmr(graphics, mouseX, mouseY);
            if (!layout.visible()) return;
            Font font = client.font;
            if (page == PanelPage.PROFESSIONS && client.player != null) {
                drawProfessions(graphics, mouseX, mouseY);
                return;
            }
            if (client.player == null || !PlayerProgressionAttachments.isAvailable(client.player)) {
                VanillaPanels.centered(graphics, font, Component.translatable("panel.braritec_rpg.loading"),
                        layout.x() + layout.width() / 2, layout.y() + layout.height() / 2 - 4,
                        MUTED_TEXT_COLOR);
                return;
            }

            PlayerProgressionData data = currentData();
            boolean compact = layout.mode() == InventoryRpgPanelLayout.Mode.COMPACT;
            int x = layout.x() + 5;
            // Text stops 20 pixels before the right edge only while points are available, which is
            // when the spend buttons are visible and take up that space.
            int textRight = layout.right() - (data.availableAttributePoints() > 0 ? 20 : 5);
            // Every path after this call must disable the scissor. The statistics branch and the
            // end of the attribute branch both do so.
            graphics.enableScissor(layout.x() + 2, layout.y() + 2,
                    layout.right() - 2, layout.bottom() - 2);
            // The title stops 3 pixels short of the leftmost visible tab so that it never runs
            // under the tabs.
            int headerRight = firstVisibleTabX() - 3;
            String panelTitle = Component.translatable(compact
                    ? "panel.braritec_rpg.title.compact"
                    : "panel.braritec_rpg.title").getString();
            graphics.text(font, fit(font, panelTitle, Math.max(1, headerRight - x)), x,
                    layout.y() + 5, SECTION_COLOR, false);
            String compactProgress = Component.translatable("panel.braritec_rpg.progress.compact",
                    data.rpgRank(), data.availableAttributePoints()).getString();
            String fullProgress = Component.translatable("panel.braritec_rpg.progress",
                    data.rpgRank(), data.availableAttributePoints(), data.spentAttributePoints()).getString();
            // The full progress line is used only in expanded mode and only when it fits within
            // the panel width less 10. The hover tooltip below always shows the full line.
            String progress = compact || font.width(fullProgress) > layout.width() - 10
                    ? compactProgress
                    : fullProgress;
            graphics.text(font, fit(font, progress, layout.width() - 10), x,
                    layout.y() + 19, TEXT_COLOR, false);
            if (mouseX >= x && mouseX < layout.right() - 5
                    && mouseY >= layout.y() + 19 && mouseY < layout.y() + 28) {
                graphics.setTooltipForNextFrame(font, Component.literal(fullProgress), mouseX, mouseY);
            }

            if (page == PanelPage.STATISTICS) {
                drawStatistics(graphics, font, x, compact, data, mouseX, mouseY);
                graphics.disableScissor();
                return;
            }

            String rankCap = data.rpgRank() + "/100";
            // In compact mode the rank cap is not drawn, so the primary heading may run up to 5
            // pixels from the right edge.
            int rankX = layout.right() - 5 - (compact ? 0 : font.width(rankCap));
            graphics.text(font, fit(font, Component.translatable(compact
                    ? "panel.braritec_rpg.primary.compact"
                    : "panel.braritec_rpg.primary").getString(), rankX - x - 3),
                    x, layout.y() + 29, SECTION_COLOR, false);
            if (!compact) {
                graphics.text(font, rankCap, rankX, layout.y() + 29,
                        data.rpgRank() >= 100
                                ? 0xFF205522 : MUTED_TEXT_COLOR,
                        false);
            }
            // Once the rank reaches 100, labels switch to short keys and values align at most 72
            // pixels right of the text start. This keeps the attribute column narrow, leaving room
            // for the overflow chances.
            boolean capped = data.rpgRank() >= 100;
            int attributeTextRight = capped ? Math.min(textRight, x + 72) : textRight;
            for (int index = 0; index < PrimaryAttribute.values().length; index++) {
                PrimaryAttribute attribute = PrimaryAttribute.values()[index];
                String label = Component.translatable(compact || capped
                        ? attribute.shortTranslationKey()
                        : attribute.translationKey()).getString();
                String value = Integer.toString(data.primaryAttributes().value(attribute));
                int y = layout.contentRowY(index);
                int valueX = attributeTextRight - font.width(value);
                graphics.text(font, fit(font, label, valueX - x - 3), x, y, TEXT_COLOR, false);
                graphics.text(font, value, valueX, y, TEXT_COLOR, false);
                // The hover band runs from 2 pixels above the text row to 10 pixels below it, and
                // it stops at the value's right edge.
                if (mouseX >= x && mouseX < attributeTextRight && mouseY >= y - 2 && mouseY < y + 10) {
                    graphics.setComponentTooltipForNextFrame(font, List.of(
                            Component.translatable(attribute.translationKey()),
                            Component.translatable(attribute.tooltipTranslationKey())), mouseX, mouseY);
                }
            }

            // Overflow chances appear only when the rank is capped, the layout is expanded and the
            // panel is at least 174 pixels wide. They start at x + 83, six pixels right of the
            // capped attribute column, which ends at x + 77.
            if (capped && layout.mode() == InventoryRpgPanelLayout.Mode.EXPANDED
                    && layout.width() >= 174) {
                drawOverflowChances(graphics, font, layout.x() + 83,
                        layout.contentRowY(0), layout.right() - 6);
            }
            graphics.disableScissor();
        }

        /**
         * The caller still holds the scissor, and it disables the scissor after this method
         * returns, including on the early return.
         */
        private void drawStatistics(GuiGraphicsExtractor graphics, Font font, int x,
                                    boolean compact, PlayerProgressionData data,
                                    int mouseX, int mouseY) {
            graphics.text(font, fit(font, Component.translatable(compact
                    ? "panel.braritec_rpg.secondary.compact"
                    : "panel.braritec_rpg.secondary").getString(), layout.width() - 10),
                    x, layout.y() + 29,
                    SECTION_COLOR, false);
            DerivedStats stats = CrossLoaderClientState.currentStats();
            // Stats stay null until CrossLoaderClientState has received them, and a pending line
            // is shown until then.
            if (stats == null) {
                graphics.text(font, fit(font, Component.translatable("panel.braritec_rpg.statistics.pending").getString(),
                        layout.width() - 10), x, layout.contentRowY(0), MUTED_TEXT_COLOR, false);
                return;
            }

            // Both versions of every line are built so that each row can fall back to its compact
            // text on its own when the full text is too wide. The tooltip always shows the full
            // text.
            String[] fullSecondaryLines = secondaryLines(stats, false);
            String[] compactSecondaryLines = secondaryLines(stats, true);
            for (int index = 0; index < fullSecondaryLines.length; index++) {
                String line = compact || font.width(fullSecondaryLines[index]) > layout.width() - 10
                        ? compactSecondaryLines[index]
                        : fullSecondaryLines[index];
                int y = layout.contentRowY(index);
                graphics.text(font, fit(font, line, layout.width() - 10), x, y, TEXT_COLOR, false);
                if (mouseX >= x && mouseX < layout.right() - 5 && mouseY >= y && mouseY < y + 12) {
                    graphics.setTooltipForNextFrame(font,
                            Component.literal(fullSecondaryLines[index]), mouseX, mouseY);
                }
            }
        }

        /**
         * Only called when client.player is non-null. This method opens and closes its own
         * scissor. The title is skipped when the space left of the tabs is narrower than the glyph
         * "O".
         */
        private void drawProfessions(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            Font font = client.font;
            ProfessionMasteryData data = ProfessionMasteryAttachments.get(client.player);
            boolean compact = layout.mode() == InventoryRpgPanelLayout.Mode.COMPACT;
            int x = layout.x() + 6;
            int right = layout.right() - 6;
            int contentWidth = Math.max(1, right - x);
            int headerWidth = Math.max(0, firstVisibleTabX() - 3 - x);
            graphics.enableScissor(layout.x() + 2, layout.y() + 2, layout.right() - 2, layout.bottom() - 2);
            if (headerWidth >= font.width("O")) {
                String title = Component.translatable(compact
                                ? "panel.braritec_rpg.professions.title.compact"
                                : "panel.braritec_rpg.professions.title")
                        .getString();
                graphics.text(font, fit(font, title, headerWidth), x, layout.y() + 6,
                        SECTION_COLOR, false);
            }
            // The total is shown against a fixed 250 levels.
            String total = Component.translatable(compact
                            ? "panel.braritec_rpg.professions.total.compact"
                            : "panel.braritec_rpg.professions.total",
                    data.totalLevels(), 250)
                    .getString();
            graphics.text(font, fit(font, total, contentWidth), x, layout.y() + 19, MUTED_TEXT_COLOR, false);
            if (mouseX >= x && mouseX < right && mouseY >= layout.y() + 19 && mouseY < layout.y() + 30) {
                graphics.setTooltipForNextFrame(font,
                        Component.translatable("profession.braritec_rpg.budget.help"),
                        mouseX, mouseY);
            }
            for (int index = 0; index < data.activeProfessions().size(); index++) {
                Profession profession = data.activeProfessions().get(index);
                ProfessionProgressView view = ProfessionProgressView.from(
                        profession, data.experience(profession));
                // Rows are 17 pixels apart, starting 34 pixels below the panel top. Each row holds
                // a text line and a 3-pixel bar 10 pixels below it.
                int rowY = layout.y() + 34 + index * 17;
                String name = Component.translatable(compact
                        ? profession.translationKey() + ".short"
                        : profession.translationKey()).getString();
                // Example: a fixed profession at level 12 that is not paused shows "◆ 12/50", and
                // the same profession while paused shows "◆ || 12/50". Non-fixed professions start
                // with "A ".
                String prefix = data.fixed(profession) ? "\u25c6 " : "A ";
                String level = prefix + (data.paused(profession) ? "|| " : "") + view.level() + "/50";
                int levelX = right - font.width(level);
                // The badge's second argument is true only when the learned level equals 50.
                graphics.item(ProfessionTable.badge(profession, data.learnedLevel(profession) == 50), x, rowY - 2);
                // The name starts 18 pixels right of the badge and is trimmed to end 3 pixels
                // before the level text.
                graphics.text(font, fit(font, name, Math.max(1, levelX - x - 21)), x + 18, rowY,
                        data.active(profession) ? tierColor(view.tier()) : MUTED_TEXT_COLOR, false);
                graphics.text(font, level, levelX, rowY,
                        view.mastered() ? 0xFF205522 : TEXT_COLOR, false);
                int barY = rowY + 10;
                graphics.fill(x, barY, right, barY + 3, 0xFF171717);
                // Progress is in basis points out of 10000. Example: a 150-pixel bar at 2500 gives
                // 150 × 2500 / 10000 = 37 pixels. Any positive progress shows at least 1 pixel.
                int fillWidth = data.progressBasisPoints(profession) <= 0 ? 0
                        : Math.max(1, contentWidth * data.progressBasisPoints(profession) / 10000);
                if (fillWidth > 0) {
                    graphics.fill(x, barY, x + fillWidth, barY + 3, tierColor(view.tier()));
                }
                // The hover area covers the text line and its bar, from 1 pixel above the row to
                // 15 pixels below it.
                if (mouseX >= x && mouseX < right && mouseY >= rowY - 1 && mouseY < rowY + 15) {
                    List<Component> details = new ArrayList<>();
                    details.add(Component.translatable(profession.translationKey()));
                    details.add(Component.translatable("profession.braritec_rpg.state."
                            + (data.fixed(profession) ? "fixed" : "automatic")));
                    details.add(Component.translatable("profession.braritec_rpg.controls"));
                    details.add(Component.translatable("profession.braritec_rpg.recipes."
                            + profession.getSerializedName()));
                    if (data.paused(profession)) {
                        details.add(Component.translatable("profession.braritec_rpg.learning_paused"));
                    }
                    details.add(Component.translatable("panel.braritec_rpg.professions.level",
                            view.level(), 50,
                            Component.translatable(view.tier().translationKey())));
                    if (view.mastered()) {
                        details.add(Component.translatable("panel.braritec_rpg.professions.mastered"));
                    } else {
                        details.add(Component.translatable("panel.braritec_rpg.professions.xp",
                                view.experienceIntoLevel(), view.experienceNeededForLevel()));
                    }
                    // The benefit is turned from basis points into a percentage float. For
                    // example, 250 becomes 2.5.
                    details.add(Component.translatable(profession.benefitTranslationKey(),
                            ProfessionMasteryRules.benefitBasisPoints(data.level(profession)) / 100.0f));
                    graphics.setComponentTooltipForNextFrame(font, details, mouseX, mouseY);
                }
            }
            graphics.disableScissor();
        }

        /**
         * Repeats the right-to-left tab placement from refreshLayoutAndButtons, including the
         * 2-pixel gaps. Both calculations must change together, or headers will overlap the tabs.
         */
        private int firstVisibleTabX() {
            int x = layout.right() - 5;
            if (professionsTabButton.visible) x -= professionsTabButton.getWidth();
            if (statisticsTabButton.visible) x -= statisticsTabButton.getWidth() + 2;
            if (attributesTabButton.visible) x -= attributesTabButton.getWidth() + 2;
            return x;
        }

        private static int tierColor(ProfessionTier tier) {
            return switch (tier) {
                case NOVICE -> MUTED_TEXT_COLOR;
                case APPRENTICE -> 0xFF244B76;
                case JOURNEYMAN -> 0xFF205522;
                case EXPERT -> SECTION_COLOR;
                case MASTER -> 0xFF65367A;
            };
        }

        /**
         * Draws one line per reward type, in enum order and 12 pixels apart, followed by a muted
         * line for the chance of no reward. Each line is trimmed to the space between x and right.
         */
        private void drawOverflowChances(GuiGraphicsExtractor graphics, Font font, int x, int y, int right) {
            if (client.player == null) return;
            OverflowRewardData rewards = OverflowRewardAttachments.get(client.player);
            OverflowRewardType[] types = OverflowRewardType.values();
            for (int index = 0; index < types.length; index++) {
                OverflowRewardType type = types[index];
                Component line = Component.translatable("panel.braritec_rpg.overflow." + type.name().toLowerCase(Locale.ROOT),
                        formatChance(rewards.chanceBasisPoints(type)));
                graphics.text(font, fit(font, line.getString(), right - x), x, y + index * 12,
                        SECTION_COLOR, false);
            }
            Component nothing = Component.translatable("panel.braritec_rpg.overflow.nothing",
                    formatChance(rewards.nothingBasisPoints()));
            graphics.text(font, fit(font, nothing.getString(), right - x), x,
                    y + types.length * 12, MUTED_TEXT_COLOR, false);
        }

        /**
         * Returns the text unchanged when it fits. Returns an empty string when the width is zero
         * or less, or when not even the ellipsis fits. Otherwise the text is cut to the width
         * minus the ellipsis and the ellipsis is appended.
         */
        private static String fit(Font font, String text, int width) {
            if (width <= 0) return "";
            if (font.width(text) <= width) return text;
            String suffix = "\u2026";
            if (font.width(suffix) > width) return "";
            return font.plainSubstrByWidth(text,
                    Math.max(0, width - font.width(suffix))) + suffix;
        }

        /**
         * Splits basis points into whole percent and two hundredths digits. Example: 1234 becomes
         * "12.34%", and 5 becomes "0.05%".
         */
        private static String formatChance(int basisPoints) {
            return basisPoints / 100 + "." + String.format(Locale.ROOT, "%02d", basisPoints % 100) + "%";
        }

        private void drawPersonalMmr(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            // The MMR box is drawn only on the survival inventory and only after the MMR help
            // topic is unlocked.
            if (!(screen instanceof InventoryScreen inventory) || client.player == null) return;
            if (!ProgressiveHelpAttachments.get(client.player).isUnlocked(HelpTopic.MMR)) {
                return;
            }
            boolean recipeBookOpen = client.player.getRecipeBook()
                    .isOpen(inventory.getMenu().getRecipeBookType());
            // With the recipe book open, the box is skipped on screens narrower than 379.
            // Otherwise it uses the same left-edge formula as the layout refresh, with the
            // container width fixed at 176.
            if (recipeBookOpen && screen.width < 379) return;
            int inventoryLeft = recipeBookOpen ? 177 + (screen.width - 176 - 200) / 2 : (screen.width - 176) / 2;
            // Example: with a left edge of 112, text runs from x = 238 to right = 285. The
            // background starts 2 pixels left of the text and is 24 pixels tall.
            int x = inventoryLeft + 126;
            int y = (screen.height / 2) - 20;
            int right = inventoryLeft + 176 - 3;
            PlayerMmrViewData view = PlayerMmrAttachments.get(client.player);
            VanillaPanels.panel(graphics, x - 2, y - 3, right - x + 3, 24);
            // The two text lines are clipped to 20 pixels of height, and the second line is drawn
            // only when provisional text exists.
            graphics.enableScissor(x, y - 1, right, y + 19);
            graphics.text(client.font, view.compactPersonalText(), x, y, SECTION_COLOR, false);
            if (!view.provisionalText().isEmpty()) {
                graphics.text(client.font, view.provisionalText(), x, y + 9, MUTED_TEXT_COLOR, false);
            }
            graphics.disableScissor();
            // The tooltip's hover area is the same 20-pixel band as the clip, and it shows the
            // full personal text.
            if (mouseX >= x && mouseX < right && mouseY >= y - 1 && mouseY < y + 19) {
                graphics.setTooltipForNextFrame(client.font, Component.literal(view.fullPersonalText()), mouseX, mouseY);
            }
        }

        /**
         * The order of the lines matters: each index is both a drawn row and a tooltip row. Damage
         * and attack-speed bonuses are fractions scaled by 100 into percentages, so 0.15 is
         * formatted from 15.0 with a "%" appended.
         */
        private static String[] secondaryLines(DerivedStats stats, boolean compact) {
            String suffix = compact ? ".compact" : "";
            return new String[] {
                    translatedStat("damage", suffix, plus(stats.attackDamageBonus() * 100.0) + "%"),
                    translatedStat("health", suffix, plus(stats.maxHealthBonus())),
                    translatedStat("attack_speed", suffix, plus(stats.attackSpeedBonus() * 100.0) + "%"),
                    translatedStat("movement", suffix, plus(stats.movementSpeedPercent()) + "%"),
                    translatedStat("resistance", suffix, plus(stats.resistance())),
                    translatedStat("experience", suffix, plus(stats.experienceGainPercent()) + "%"),
                    translatedStat("luck", suffix, plus(stats.luckBonus()))
            };
        }

        private static String translatedStat(String id, String suffix, String value) {
            // The key is "stat.braritec_rpg." plus the id, with ".compact" added for the short
            // form. The formatted value fills the key's single argument.
            return Component.translatable("stat.braritec_rpg." + id + suffix, value).getString();
        }

        private static String plus(double value) {
            // Prepends a plus sign to StatusValue's formatting of the number.
            return "+" + StatusValue.formatNumber(value);
        }
    }

    /**
     * Ties a spend button to its attribute so the refresh can check that attribute's value against
     * 20.
     */
    private record AttributeButton(PrimaryAttribute attribute, Button button) {}

    /**
     * The tab, widget visibility and drawing path chosen on each frame depend on this value.
     */
    private enum PanelPage { ATTRIBUTES, STATISTICS, PROFESSIONS }

    /** Keeps non-interactive panel chrome from passing clicks to the inventory underneath. */
    private static final class PanelClickGuard extends AbstractWidget {
        /**
         * The owning screen, whose focus is cleared when a release reaches the guard.
         */
        private final Screen owner;

        private PanelClickGuard(Screen owner) {
            // The constructor's label is a placeholder. Each refresh replaces it with the
            // narration text carrying rank and point totals.
            super(0, 0, 1, 1, Component.translatable("panel.braritec_rpg.title"));
            this.owner = owner;
            // The guard starts hidden and is shown, sized and placed by each refresh only while
            // the panel is visible.
            this.visible = false;
        }

        /**
         * The guard draws nothing: it only catches input and supplies narration.
         */
        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Claiming the click while the guard is shown, enabled and under the cursor stops the
            // screen from passing it on to the slots underneath.
            return visible && active && isMouseOver(event.x(), event.y());
        }

        @Override
        public boolean shouldTakeFocusAfterInteraction() { return true; }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            // Clearing the screen's focus on release means the guard never keeps focus after a
            // click. The release is always reported as handled.
            owner.setFocused(null);
            return true;
        }

        @Override
        public ComponentPath nextFocusPath(FocusNavigationEvent event) {
            // Returning no focus path keeps keyboard navigation from ever landing on the guard.
            return null;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narrates the current rank and points message, followed by a fixed hint.
            output.add(NarratedElementType.TITLE, getMessage());
            output.add(NarratedElementType.HINT,
                    Component.translatable("panel.braritec_rpg.narration.hint"));
        }
    }
}
