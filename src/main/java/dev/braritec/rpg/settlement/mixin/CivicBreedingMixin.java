/*
 * Lets vanilla decide whether villager breeding is possible, then turns a positive answer into
 * false when the breed target is a villager and CivicRuntime.mayBreed rejects the pair.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.CivicRuntime;

import net.minecraft.world.entity.ai.behavior.VillagerMakeLove;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VillagerMakeLove.class)
abstract class CivicBreedingMixin {
    @Inject(method = "isBreedingPossible", at = @At("RETURN"), cancellable = true)
    private void family(Villager villager, CallbackInfoReturnable<Boolean> info) {
        // A false result stays false; this hook can only remove pairs, never add them.
        if (!info.getReturnValueZ()) return;
        // If the memory is absent or holds something other than a villager, the vanilla answer
        // stands.
        if (villager.getBrain().getMemory(MemoryModuleType.BREED_TARGET).orElse(null) instanceof Villager mate
                && !CivicRuntime.mayBreed(villager, mate)) info.setReturnValue(false);
    }
}
