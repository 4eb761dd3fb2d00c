/*
 * Attaches a catalogue panel to the vanilla recipe book and routes the book's ticks, drawing,
 * tooltips, input, narration and hit tests through it. The panel is built on first use and moved
 * to the book's origin on each access, so every hook works with current coordinates. While the
 * panel reports itself active it takes over: drawing, tooltips and text input are cancelled in the
 * book and answered by the panel. While inactive, the book behaves normally, and the panel draws
 * over it and gets the first chance at clicks and at keys when the book has focus. Every hook does
 * nothing while the book is hidden. The book's count of the inventory goes through
 * ConnectedCraftingClient.fill, so the server's crafting snapshot adds its stock and drops locked slots.
 */
package dev.braritec.rpg.client.recipecatalog.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.client.crafting.ConnectedCraftingClient;
import dev.braritec.rpg.client.recipecatalog.CatalogBookAccess;
import dev.braritec.rpg.client.recipecatalog.CatalogPanel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RecipeBookComponent.class)
abstract class CatalogBookMixin implements CatalogBookAccess {
    @Shadow @Final protected RecipeBookMenu menu;
    @Shadow protected Minecraft minecraft;
    @Shadow public abstract boolean isVisible();
    @Shadow private int getXOrigin() { throw new AssertionError(); }
    @Shadow private int getYOrigin() { throw new AssertionError(); }
    /**
     * Created at most once per book component and never cleared here; null until first needed.
     */
    @Unique private CatalogPanel forest$panel;
    /**
     * Builds the panel on the first call made once minecraft is set, and repositions it on every
     * call, so it follows any change to the book's origin between calls.
     */
    @Override public CatalogPanel forest$catalogue() {
        if (forest$panel == null && minecraft != null) forest$panel = new CatalogPanel(minecraft, menu);
        if (forest$panel != null) forest$panel.position(getXOrigin(), getYOrigin());
        return forest$panel;
    }

    /**
     * Ticks the panel only while the book is shown, after the book's own tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void tick(CallbackInfo callback) { if (isVisible()) forest$catalogue().tick(); }

    /**
     * Cancelling at the head replaces the book's whole render with the panel's while the catalogue
     * is active.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, CallbackInfo callback) {
        if (isVisible() && forest$catalogue().active()) {
            forest$catalogue().render(graphics, mouseX, mouseY, delta);
            callback.cancel();
        }
    }

    // While the catalogue is inactive, the book renders normally and the panel draws on top of it.
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void tabs(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, CallbackInfo callback) {
        if (isVisible() && !forest$catalogue().active()) {
            forest$catalogue().render(graphics, mouseX, mouseY, delta);
        }
    }

    /**
     * Suppresses the book's tooltip while active and lets the panel draw its own instead.
     */
    @Inject(method = "extractTooltip", at = @At("HEAD"), cancellable = true)
    private void tips(GuiGraphicsExtractor graphics, int mouseX, int mouseY, Slot hovered, CallbackInfo callback) {
        if (isVisible() && forest$catalogue().active()) {
            forest$catalogue().tooltip(graphics, mouseX, mouseY);
            callback.cancel();
        }
    }

    /**
     * A click the panel consumes is reported as handled; while active, an unconsumed click returns
     * false rather than reaching the book's widgets. While inactive, unconsumed clicks fall
     * through to the normal book logic.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void click(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> callback) {
        if (!isVisible()) return;
        CatalogPanel catalogue = forest$catalogue();
        if (catalogue.click(event, doubleClick)) callback.setReturnValue(true);
        else if (catalogue.active()) callback.setReturnValue(false);
    }

    /**
     * While active, drags go only to the panel's search box, and its result becomes the book's
     * answer.
     */
    @Inject(method = "mouseDragged", at = @At("HEAD"), cancellable = true)
    private void drag(MouseButtonEvent event, double dragX, double dragY, CallbackInfoReturnable<Boolean> callback) {
        if (isVisible() && forest$catalogue().active())
            callback.setReturnValue(forest$catalogue().searchBox().mouseDragged(event, dragX, dragY));
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void key(KeyEvent event, CallbackInfoReturnable<Boolean> callback) {
        if (!isVisible()) return;
        CatalogPanel catalogue = forest$catalogue();
        // When inactive, keys reach the panel only if the book itself has focus, so key presses
        // aimed elsewhere on the screen are not intercepted.
        if (!catalogue.active() && !((RecipeBookComponent) (Object) this).isFocused()) return;
        boolean consumed = catalogue.key(event);
        // Active: the panel's answer stands even when false, which keeps the book from handling
        // the key. Inactive: only a consumed key stops the book.
        if (consumed || catalogue.active()) callback.setReturnValue(consumed);
    }

    /**
     * Narration is taken over while active, or while the panel holds focus inside the inactive
     * book.
     */
    @Inject(method = "updateNarration", at = @At("HEAD"), cancellable = true)
    private void forest$catalogueNarration(NarrationElementOutput output, CallbackInfo callback) {
        if (!isVisible()) return;
        CatalogPanel catalogue = forest$catalogue();
        if (catalogue.active() || catalogue.hasPanelFocus()) {
            catalogue.narrate(output);
            callback.cancel();
        }
    }

    // Keeps the catalogue in step with the book's recipe list.
    @Inject(method = "recipesUpdated", at = @At("TAIL"))
    private void forest$updatedRecipes(CallbackInfo callback) {
        // Uses the field directly rather than forest$catalogue, so a recipe update never creates
        // the panel or reads the book's origin.
        if (forest$panel != null) forest$panel.recipesUpdated();
    }

    /**
     * Typed characters, and IME preedit updates below, go only to the panel while active.
     */
    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void character(CharacterEvent event, CallbackInfoReturnable<Boolean> callback) {
        if (isVisible() && forest$catalogue().active()) callback.setReturnValue(forest$catalogue().character(event));
    }

    @Inject(method = "preeditUpdated", at = @At("HEAD"), cancellable = true)
    private void preedit(PreeditEvent event, CallbackInfoReturnable<Boolean> callback) {
        if (isVisible() && forest$catalogue().active()) callback.setReturnValue(forest$catalogue().preedit(event));
    }

    /**
     * While active, the panel alone decides whether the book captures input.
     */
    @Inject(method = "capturesInput", at = @At("HEAD"), cancellable = true)
    private void capture(CallbackInfoReturnable<Boolean> callback) {
        if (isVisible() && forest$catalogue().active()) callback.setReturnValue(forest$catalogue().capturesInput());
    }

    /**
     * The panel can reach past the book's bounds, so clicks on it are never counted as outside the
     * book, whether the catalogue is active or not.
     */
    @Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
    private void outside(double mouseX, double mouseY, int left, int top, int imageWidth, int imageHeight,
                         CallbackInfoReturnable<Boolean> callback) {
        if (isVisible() && forest$catalogue().contains(mouseX, mouseY)) callback.setReturnValue(false);
    }

    /**
     * Reports the mouse as over the book whenever it is over the panel, even while inactive.
     */
    @Inject(method = "isMouseOver", at = @At("HEAD"), cancellable = true)
    private void over(double mouseX, double mouseY, CallbackInfoReturnable<Boolean> callback) {
        if (isVisible() && forest$catalogue().contains(mouseX, mouseY)) callback.setReturnValue(true);
    }

    @WrapOperation(method = "updateStackedContents", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Inventory;fillStackedContents(Lnet/minecraft/world/entity/player/StackedItemContents;)V"))
    private void forest$connectedStock(Inventory inventory, StackedItemContents contents, Operation<Void> original) {
        ConnectedCraftingClient.fill(menu, inventory, contents);
    }
}
