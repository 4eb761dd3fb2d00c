/*
 * Credits taming progress when a server player tames a horse-like animal through tameWithName, by
 * comparing the tamed flag before and after the vanilla call.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(AbstractHorse.class)
abstract class ProfessionHorseMixin {
    @WrapMethod(method = "tameWithName")
    private boolean forest$newMount(Player player, Operation<Boolean> original) {
        // Captured first so that a call on an animal that is already tamed is never counted, even
        // if it returns true.
        boolean before = ((AbstractHorse) (Object) this).isTamed();
        boolean result = original.call(player);
        // The animal's UUID is passed as the evidence key, together with the value 24.
        if (!before && result && player instanceof ServerPlayer p)
            ProfessionEvidence.completed(p, Profession.TAMING, "domestication", ((AbstractHorse) (Object) this).getStringUUID(), 24);
        return result;
    }
}
