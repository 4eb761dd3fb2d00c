/*
 * Changes how SavedDataStorage loads data whose type id is in the braritec_rpg namespace; other
 * namespaces keep vanilla loading. For that namespace, decoding no longer accepts partial results.
 * computeIfAbsent also refuses to build a fresh default when a data file is present but yielded
 * nothing.
 */
package dev.braritec.rpg.settlement.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.serialization.DataResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Saved data in the mod's namespace cannot silently fall back to defaults;
 * other namespaces keep the vanilla behavior. */
@Mixin(SavedDataStorage.class)
abstract class ForestSavedDataMixin {
	/**
	 * The body never runs, because the shadow binds to the storage's own private path lookup.
	 */
	@Shadow
	private Path getDataFile(Identifier id) {
		throw new AssertionError();
	}


	@WrapOperation(method = "readSavedData", at = @At(value = "INVOKE",
			target = "Lcom/mojang/serialization/DataResult;resultOrPartial(Ljava/util/function/Consumer;)Ljava/util/Optional;"))
	private <T> Optional<T> forest$completeAuthority(DataResult<T> decoded, Consumer<String> diagnostic,
			Operation<Optional<T>> original, SavedDataType<?> type) {
		if (!type.id().getNamespace().equals("braritec_rpg"))
			return original.call(decoded, diagnostic);
		// The error message still reaches the diagnostic. Unlike resultOrPartial, result() is
		// empty whenever decoding reported an error, even if a partial value exists.
		decoded.error().ifPresent(error -> diagnostic.accept(error.message()));
		return decoded.result();
	}


	@WrapMethod(method = "computeIfAbsent")
	private <T extends SavedData> T forest$preserveUnreadableAuthority(SavedDataType<T> type,
			Operation<T> original) {
		if (!type.id().getNamespace().equals("braritec_rpg"))
			return original.call(type);
		// Any value get returns is used as-is, so only a null result reaches the file check below.
		T existing = ((SavedDataStorage) (Object) this).get(type);
		if (existing != null)
			return existing;
		// A file that exists with no loaded value is treated as unreadable, and the exception
		// stops loading instead of letting vanilla create a default in its place. Files.notExists
		// is false when existence cannot be determined, so that case throws too.
		if (!Files.notExists(getDataFile(type.id())))
			throw new IllegalStateException("Forest saved authority " + type.id()
					+ " requires recovery; original retained. Restore coherent data and restart.");
		return original.call(type);
	}
}
