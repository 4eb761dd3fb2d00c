/*
 * Mixin accessor interface that exposes MinecraftServer's private level map, task executor and
 * world storage access, so season code can reach them by casting the server to this interface.
 */
package dev.braritec.rpg.industry.mixin;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessors for the server's levels, executor and storage. */
@Mixin(MinecraftServer.class)
public interface SeasonServerAccess {
    @Accessor("levels") Map<ResourceKey<Level>, ServerLevel> forestSeasonLevels();
    @Accessor("executor") Executor forestSeasonExecutor();
    @Accessor("storageSource") LevelStorageSource.LevelStorageAccess forestSeasonStorage();
}
