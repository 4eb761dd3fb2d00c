/*
 * Draws profession status icons over chosen container screens on the client, after vanilla has
 * extracted the render state. Only screens titled with the catalogue or table translation keys,
 * and not covered by a function menu definition, get the overlay. Each active profession gets a
 * lock or automatic marker and, when paused, a paused marker.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionBenefits;
import dev.braritec.rpg.profession.ProfessionMasteryData;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
abstract class ProfessionMenuOverlayMixin {
    /**
     * Shadowed screen origin; every icon position is an offset from leftPos and topPos.
     */
    @Shadow
    protected int leftPos;
    @Shadow
    protected int topPos;

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void forest$slotStates(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial, CallbackInfo ci) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
        if (FunctionMenus.definition(screen.getMenu()) != null) return;
        // A title made of literal text instead of a translation key never matches.
        if (!(screen.getTitle().getContents() instanceof TranslatableContents title) || !Set.of("profession.braritec_rpg.catalogue", "profession.braritec_rpg.table_title").contains(title.getKey())) return;
        // Reads the client-side copy of the player's mastery data.
        ProfessionMasteryData state = ProfessionBenefits.clientData();
        List<Profession> active = state.activeProfessions();
        for (int n = 0; n < active.size(); n++) {
            Profession role = active.get(n);
            String status = state.fixed(role) ? "lock" : "automatic";
            // Icons form one row 18 pixels apart, for example the first at leftPos+17 and the
            // third at leftPos+53, all at topPos+27.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("braritec_rpg", "profession/status/" + status), leftPos + 17 + n * 18, topPos + 27, 8, 8);
            // The paused marker for the same column sits up and to the left of the status icon,
            // offset by 8 and 18 instead of 17 and 27.
            if (state.paused(role)) graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("braritec_rpg", "profession/status/paused"), leftPos + 8 + n * 18, topPos + 18, 8, 8);
        }
    }
}
