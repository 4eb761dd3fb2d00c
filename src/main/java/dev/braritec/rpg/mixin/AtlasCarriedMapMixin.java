/*
 * A map counts as carried while its carrier's inventory holds it or a cartographer's atlas in
 * either hand holds it as a page: the carried check of MapItemSavedData.tickCarriedBy goes through
 * AtlasCarriedMapAccess.contains, so atlas pages keep their carrier and its marker.
 */
package dev.braritec.rpg.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.navigation.AtlasCarriedMapAccess;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(MapItemSavedData.class)
abstract class AtlasCarriedMapMixin {
    @WrapOperation(method = "tickCarriedBy", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Inventory;contains(Ljava/util/function/Predicate;)Z"))
    private boolean braritecRpg$atlasPages(Inventory inventory, Predicate<ItemStack> carried, Operation<Boolean> original) {
        return AtlasCarriedMapAccess.contains(inventory, carried);
    }
}
