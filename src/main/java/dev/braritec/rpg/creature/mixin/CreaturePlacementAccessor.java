/*
 * Exposes SpawnPlacements.register as a static call, so the mod's own entity types can get a
 * placement type, a heightmap and a spawn predicate like vanilla mobs. Each type may be registered
 * only once; vanilla throws on a second registration of the same type.
 */
package dev.braritec.rpg.creature.mixin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SpawnPlacements.class)
public interface CreaturePlacementAccessor {
    @Invoker("register")
    static <T extends Mob> void forest$register(EntityType<T> type, SpawnPlacementType placement, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate) { throw new AssertionError(); }
}
