/*
 * Adds progressive reveal and a fixed first view to the story tab only, which is identified by its
 * root id. A tab binds itself as owner of each added widget, so widget-side code can ask
 * isWidgetVisible. Before each tick and each content pass, the revealed set is recomputed from
 * completion state. The canvas bounds minX..maxY are then rebuilt from the revealed widgets, and
 * the scroll offsets are refitted or clamped to them. Scrolling is taken over for this tab, and
 * the first content pass places the root near the bottom centre before marking the tab centred.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.advancement.ProgressiveAdvancementVisibility;
import dev.braritec.rpg.client.advancement.AdvancementPanelViewport;
import dev.braritec.rpg.client.advancement.ProgressiveAdvancementTab;
import dev.braritec.rpg.client.advancement.ProgressiveAdvancementWidget;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AdvancementTab.class)
abstract class AdvancementTabJourneyFocusMixin implements ProgressiveAdvancementTab {
    private static final int BRARITEC_RPG$CANVAS_PADDING = 6;

    /**
     * Starts empty, so in the story tab no widget counts as visible until the first refresh has
     * run.
     */
    private Set<AdvancementWidget> braritecRpg$visibleWidgets = Collections.emptySet();

    @Shadow @Final private AdvancementWidget root;
    @Shadow @Final private AdvancementsScreen screen;
    @Shadow @Final private Map<AdvancementHolder, AdvancementWidget> widgets;
    @Shadow private double scrollX;
    @Shadow private double scrollY;
    @Shadow private int minX;
    @Shadow private int minY;
    @Shadow private int maxX;
    @Shadow private int maxY;
    @Shadow private boolean centered;
    @Shadow private AdvancementWidget hovered;

    /**
     * TAIL runs after vanilla has registered the widget. The cast relies on every
     * AdvancementWidget carrying the widget mixin.
     */
    @Inject(method = "addWidget", at = @At("TAIL"))
    private void braritecRpg$bindWidgetOwner(AdvancementWidget widget, CallbackInfo callback) {
        ((ProgressiveAdvancementWidget) widget).braritecRpg$bindOwner((AdvancementTab) (Object) this);
    }

    /**
     * Refreshing at HEAD means the rest of tick already works with the current revealed set and
     * bounds.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void braritecRpg$refreshBeforePointerScan(int mouseX, int mouseY, CallbackInfo callback) {
        braritecRpg$refreshProgressiveVisibility();
    }

    @Inject(method = "extractContents", at = @At("HEAD"))
    private void braritecRpg$focusJourneyRoot(
            GuiGraphicsExtractor graphics,
            int left,
            int top,
            CallbackInfo callback
    ) {
        if (!braritecRpg$isUnifiedJourney()) {
            return;
        }

        braritecRpg$refreshProgressiveVisibility();
        if (centered) {
            return;
        }

        // First view: place the root near the bottom centre of the viewport.
        int viewportWidth = screen instanceof AdvancementPanelViewport viewport
                ? viewport.braritecRpg$insideWidth()
                : 234;
        int viewportHeight = screen instanceof AdvancementPanelViewport viewport
                ? viewport.braritecRpg$insideHeight()
                : 113;
        // The 14 is half the 28-pixel widget width used for the bounds. With the fallback 234 x
        // 113 viewport, the root aims for x 103 and y 80, and clampOffset then keeps the canvas in
        // range.
        int rootTargetX = viewportWidth / 2 - 14;
        int rootTargetY = viewportHeight - 33;
        scrollX = clampOffset(rootTargetX - root.getX(), minX, maxX, viewportWidth);
        scrollY = clampOffset(rootTargetY - root.getY(), minY, maxY, viewportHeight);
        // Once the tab is marked centred, later refreshes refit or clamp instead of returning
        // early, and this placement happens only once.
        centered = true;
    }

    @Inject(method = "scroll", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$scrollRevealedCanvas(
            double horizontal,
            double vertical,
            CallbackInfo callback
    ) {
        if (!braritecRpg$isUnifiedJourney()) {
            return;
        }

        braritecRpg$refreshProgressiveVisibility();
        int viewportWidth = braritecRpg$viewportWidth();
        int viewportHeight = braritecRpg$viewportHeight();
        // Content no wider than the viewport cannot scroll and is held at its fitted position.
        // Wider content moves by the delta within the clamp.
        scrollX = maxX - minX > viewportWidth
                ? clampOffset(scrollX + horizontal, minX, maxX, viewportWidth)
                : braritecRpg$horizontalFit(viewportWidth);
        scrollY = maxY - minY > viewportHeight
                ? clampOffset(scrollY + vertical, minY, maxY, viewportHeight)
                : braritecRpg$verticalFit(viewportHeight);
        // Cancelling means the vanilla scroll never runs for this tab, so these offsets are final.
        callback.cancel();
    }

    @Override
    public void braritecRpg$refreshProgressiveVisibility() {
        if (!braritecRpg$isUnifiedJourney()) {
            return;
        }

        Set<AdvancementWidget> next = ProgressiveAdvancementVisibility.reveal(
                root,
                widget -> ((ProgressiveAdvancementWidget) widget).braritecRpg$isCompleted(),
                widget -> ((ProgressiveAdvancementWidget) widget).braritecRpg$children()
        );
        braritecRpg$visibleWidgets = next;

        // Recompute the canvas bounds from the revealed widgets only.
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        // widgets holds every widget of the tab, including concealed ones, which are skipped here.
        // Each box is 28 by 27 plus 6 padding on every side.
        for (AdvancementWidget widget : widgets.values()) {
            if (!next.contains(widget)) {
                continue;
            }
            minX = Math.min(minX, widget.getX() - BRARITEC_RPG$CANVAS_PADDING);
            minY = Math.min(minY, widget.getY() - BRARITEC_RPG$CANVAS_PADDING);
            maxX = Math.max(maxX, widget.getX() + 28 + BRARITEC_RPG$CANVAS_PADDING);
            maxY = Math.max(maxY, widget.getY() + 27 + BRARITEC_RPG$CANVAS_PADDING);
        }
        // If no widget is revealed, the sentinels are still in place. The root's own padded box is
        // used instead, so later arithmetic never sees Integer.MAX_VALUE.
        if (minX == Integer.MAX_VALUE) {
            minX = root.getX() - BRARITEC_RPG$CANVAS_PADDING;
            minY = root.getY() - BRARITEC_RPG$CANVAS_PADDING;
            maxX = root.getX() + 28 + BRARITEC_RPG$CANVAS_PADDING;
            maxY = root.getY() + 27 + BRARITEC_RPG$CANVAS_PADDING;
        }
        // Clears a hover left on a widget that is no longer revealed; isMouseOver on such a widget
        // now returns false.
        if (hovered != null && !next.contains(hovered)) {
            hovered = null;
        }
        // Until the first view is placed, the scroll offsets are left for extractContents to set.
        if (!centered) {
            return;
        }

        int viewportWidth = braritecRpg$viewportWidth();
        int viewportHeight = braritecRpg$viewportHeight();
        scrollX = maxX - minX <= viewportWidth
                ? braritecRpg$horizontalFit(viewportWidth)
                : clampOffset(scrollX, minX, maxX, viewportWidth);
        scrollY = maxY - minY <= viewportHeight
                ? braritecRpg$verticalFit(viewportHeight)
                : clampOffset(scrollY, minY, maxY, viewportHeight);
    }

    @Override
    public boolean braritecRpg$isWidgetVisible(AdvancementWidget widget) {
        // Tabs other than the story tab do not filter, so every widget is visible and the counts
        // match the full map.
        return !braritecRpg$isUnifiedJourney() || braritecRpg$visibleWidgets.contains(widget);
    }

    @Override
    public int braritecRpg$visibleWidgetCount() {
        return braritecRpg$isUnifiedJourney() ? braritecRpg$visibleWidgets.size() : widgets.size();
    }

    @Override
    public int braritecRpg$totalWidgetCount() {
        return widgets.size();
    }

    private boolean braritecRpg$isUnifiedJourney() {
        return "minecraft:story/root".equals(root.getAdvancement().id().toString());
    }

    private int braritecRpg$viewportWidth() {
        return screen instanceof AdvancementPanelViewport viewport
                ? viewport.braritecRpg$insideWidth()
                : 234;
    }

    private int braritecRpg$viewportHeight() {
        return screen instanceof AdvancementPanelViewport viewport
                ? viewport.braritecRpg$insideHeight()
                : 113;
    }

    private double braritecRpg$horizontalFit(int viewportWidth) {
        // Centres the midpoint of the revealed bounds. With minX -6, maxX 100 and width 234, the
        // desired offset is 117 - 47 = 70.
        double desired = viewportWidth / 2.0 - (minX + maxX) / 2.0;
        return clampOffset(desired, minX, maxX, viewportWidth);
    }

    private double braritecRpg$verticalFit(int viewportHeight) {
        // Vertically the root, not the content midpoint, is held 33 pixels above the viewport
        // bottom, the same spot the first view aims for.
        double desired = viewportHeight - 33.0 - root.getY();
        return clampOffset(desired, minY, maxY, viewportHeight);
    }

    // Keeps the scroll offset between the two content edges, whichever way round they fall.
    private static double clampOffset(
            double desired,
            int contentMinimum,
            int contentMaximum,
            int viewportExtent
    ) {
        // The range runs from -contentMinimum, which puts the near edge at the viewport start, to
        // viewportExtent - contentMaximum, which puts the far edge at the viewport end. With min
        // -6, max 300 and extent 234, the range is [-66, 6], so a desired 10 becomes 6.
        double firstBound = -contentMinimum;
        double secondBound = viewportExtent - contentMaximum;
        double minimum = Math.min(firstBound, secondBound);
        double maximum = Math.max(firstBound, secondBound);
        return Math.max(minimum, Math.min(maximum, desired));
    }
}
