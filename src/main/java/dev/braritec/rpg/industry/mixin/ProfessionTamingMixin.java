/*
 * After a tamable animal is tamed by a server player, records a domestication event for that
 * player's TAMING profession, gated by ProfessionEvidence.first with a key built from the animal's
 * UUID so the event fires only when that call returns true for this animal.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TamableAnimal.class)
abstract class ProfessionTamingMixin {
    @Inject(method = "tame", at = @At("TAIL"))
    private void forest$newCompanion(Player tamer, CallbackInfo ci) {
        if (tamer instanceof ServerPlayer player && ProfessionEvidence.first(
                player,
                Profession.TAMING,
                "tame:" + ((TamableAnimal) (Object) this).getStringUUID()
        )) {
            ProfessionEvidence.event(player, Profession.TAMING, "domestication", 24, 1);
        }
    }
}
