/*
 * Reports a potion taken by a server player from one of the first three slots of a brewing stand
 * container. The hook runs after vanilla's onTake finishes.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.profession.ProfessionActions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports potions taken from a brewing stand's bottle slots. */
@Mixin(Slot.class)
abstract class ProfessionBrewMixin {
    /**
     * These shadows expose which container and which slot index this Slot belongs to.
     */
    @Shadow @Final public Container container;
    @Shadow public int index;

    @Inject(method = "onTake", at = @At("TAIL"))
    private void forest$brew(Player actor, ItemStack result, CallbackInfo callback) {
        // Indices 0 to 2 are the stand's bottle slots. Taking the ingredient or fuel slot is
        // ignored.
        if (actor instanceof ServerPlayer player && container instanceof BrewingStandBlockEntity
                && index >= 0 && index < 3)
            ProfessionActions.brewed(player, result);
    }
}
