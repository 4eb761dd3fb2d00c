/*
 * Makes Geyser map the railway_worker villager profession to the Bedrock profession it would give
 * the vanilla toolsmith. The target class is optional and its names are not remapped, so this
 * applies only when that class exists. Every lookup falls back to the normal mapping when either
 * profession is missing from the registry or an id check fails.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.rail.RailwayVillager;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org.geysermc.geyser.entity.type.living.merchant.VillagerEntity", remap = false)
abstract class RailwayBedrockProfessionMixin {
    /**
     * Shadowed so the injector can call the real mapping; the mixin binds this to the target
     * method, so the body is never run.
     */
    @Shadow(remap = false)
    public static int getBedrockProfession(int javaProfession) {
        throw new AssertionError();
    }

    @Inject(method = "getBedrockProfession(I)I", at = @At("HEAD"), cancellable = true, remap = false)
    private static void forest$railwayApron(int javaProfession, CallbackInfoReturnable<Integer> result) {
        DefaultedRegistry<VillagerProfession> professions = BuiltInRegistries.VILLAGER_PROFESSION;
        Identifier railwayId = RailwayVillager.id("railway_worker");
        if (!professions.containsKey(railwayId)) return;
        VillagerProfession railway = professions.getValue(railwayId);
        if (railway == null || javaProfession < 0 || professions.getId(railway) != javaProfession) return;
        Identifier workIcon = Identifier.withDefaultNamespace("toolsmith");
        if (!professions.containsKey(workIcon)) return;
        VillagerProfession work = professions.getValue(workIcon);
        int workId = work == null ? -1 : professions.getId(work);
        if (workId < 0 || workId == javaProfession) return;
        // This call re-enters the injector with the toolsmith's id. That id differs from the
        // railway id, so the nested call returns at the id check and the unmodified mapping
        // answers. The earlier workId check keeps the same id from being fed back in.
        result.setReturnValue(getBedrockProfession(workId));
    }
}
