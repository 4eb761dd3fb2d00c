/*
 * Reports raids to IllagerService.victory, passing the raid's heroesOfTheVillage set. It records
 * whether the raid was already a victory before each tick. After the tick it calls victory on
 * every tick until then, including the tick on which the raid is won. After that it calls only on
 * game times divisible by 20.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.illager.IllagerService;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.raid.Raid;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Raid.class)
abstract class IllagerRaidMixin {
    @Shadow @Final private Set<UUID> heroesOfTheVillage;
    @Unique private boolean forest$wasVictory;

    @Inject(method = "tick", at = @At("HEAD"))
    private void forest$before(ServerLevel level, CallbackInfo ci) {
        forest$wasVictory = ((Raid) (Object) this).isVictory();
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$defended(ServerLevel level, CallbackInfo ci) {
        // The call also happens on every tick of an ongoing raid, so the callee also sees raids
        // that are not won. For example, a raid won on game time 105 is reported at 105 and then
        // at 120, 140, and so on.
        if (!forest$wasVictory || level.getGameTime() % 20L == 0L)
            IllagerService.victory(level, (Raid) (Object) this, heroesOfTheVillage);
    }
}
