/*
 * Credits Fishing only for catches reeled in during a nibble with no entity hooked. For the
 * duration of the original retrieve, it sets shared state in ProfessionFishing: the owner, or null
 * when the catch does not qualify, and an XP value starting at 6. After a qualifying catch it logs
 * an event with the XP value as it ends up. The previous owner and XP are saved first and restored
 * in finally, so values set by an outer caller survive.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionFishing;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Credits only catches reeled in on a nibble with no entity hooked. */
@Mixin(FishingHook.class)
abstract class ProfessionFishingMixin {
    @Shadow private int nibble;

    @WrapMethod(method = "retrieve")
    private int forest$realCatch(ItemStack stack, Operation<Integer> original) {
        FishingHook self = (FishingHook) (Object) this;
        Player owner = self.getPlayerOwner();
        Player previousOwner = ProfessionFishing.owner();
        int previousXp = ProfessionFishing.xp();
        ProfessionFishing.xp(6);
        // A nibble above 0 means a fish is on the line; a hooked entity disqualifies the catch.
        boolean valid = nibble > 0 && self.getHookedIn() == null;
        // Code reading owner() during the retrieve sees null for catches that do not qualify.
        ProfessionFishing.owner(valid ? owner : null);
        try {
            int result = original.call(stack);
            // The event reads xp() again, so it uses any value changed during the original call
            // rather than assuming 6.
            if (owner instanceof ServerPlayer player && valid && result > 0)
                ProfessionEvidence.event(player, Profession.FISHING, "native_catch", ProfessionFishing.xp(), 1);
            return result;
        } finally {
            // Restored even when the original throws, so stale values never leak into later
            // retrieves.
            ProfessionFishing.owner(previousOwner);
            ProfessionFishing.xp(previousXp);
        }
    }
}
