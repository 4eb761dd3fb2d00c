/*
 * Stops explosions from breaking blocks in the city and in the managed minigame worlds. Entities
 * are still hit. Before vanilla computes the blast, the explosion's block interaction is replaced
 * with KEEP. That final field is made writable through @Mutable.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.AdventureWorld;
import dev.braritec.rpg.classarena.ArenaWorld;
import dev.braritec.rpg.classarena.SkyIslands;
import dev.braritec.rpg.classarena.TntRunWorld;
import dev.braritec.rpg.classarena.WaveWorld;
import dev.braritec.rpg.industry.city.CityProtection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Prevents explosive terrain changes in the city and the managed minigame worlds. */
@Mixin(ServerExplosion.class)
abstract class ArenaExplosionMixin {
    @Shadow @Final private ServerLevel level;
    @Shadow @Final @Mutable private Explosion.BlockInteraction blockInteraction;

    /**
     * Because && binds tighter than ||, the terrainExplosion exemption applies only to adventure
     * worlds. The city, sky islands, arena, TNT Run and wave worlds are always protected.
     */
    @Inject(method = "explode", at = @At("HEAD"))
    private void protectTerrain(CallbackInfoReturnable<Integer> result) {
        if (CityProtection.city(level)
                || SkyIslands.managed(level)
                || AdventureWorld.managed(level)
                        && !AdventureGames.terrainExplosion(level,
                                ((ServerExplosion) (Object) this).center())
                || ArenaWorld.managed(level)
                || TntRunWorld.managed(level)
                || WaveWorld.managed(level))
            blockInteraction = Explosion.BlockInteraction.KEEP;
    }
}
