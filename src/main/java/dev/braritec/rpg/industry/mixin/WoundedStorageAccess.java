/*
 * Exposes SavedDataStorage.getDataFile through an invoker, returning the file path used for saved
 * data with a given Identifier.
 */
package dev.braritec.rpg.industry.mixin;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.SavedDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SavedDataStorage.class)
public interface WoundedStorageAccess {
	@Invoker("getDataFile")
	Path forestWoundFile(Identifier id);
}
