/*
 * Once the creative tabs' contents are built, MasterCreative.publish adds the master preparations,
 * promoted potions and rune books, and ForestCreativeLayout.arrangePublishedCategories then moves
 * every mod stack beside its anchor in the tab its placement names.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.creative.ForestCreativeLayout;
import dev.braritec.rpg.industry.mastery.MasterCreative;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreativeModeTabs.class)
abstract class CreativeTabsPublishMixin {
    @Inject(method = "buildAllTabContents", at = @At("TAIL"))
    private static void forest$publish(CreativeModeTab.ItemDisplayParameters parameters, CallbackInfo ci) {
        MasterCreative.publish(parameters);
        ForestCreativeLayout.arrangePublishedCategories();
    }
}
