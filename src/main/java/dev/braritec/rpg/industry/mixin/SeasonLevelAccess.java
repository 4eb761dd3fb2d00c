/*
 * Accessor that exposes a server level's customSpawners list itself, so season code can read or
 * modify that world's spawners.
 */
package dev.braritec.rpg.industry.mixin;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.CustomSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Each server world owns its vanilla spawner instances. */
@Mixin(ServerLevel.class)
public interface SeasonLevelAccess {
	@Accessor("customSpawners")
	List<CustomSpawner> forestSeasonSpawners();
}
