/*
 * Changes the name-prefix test that file-based packs use while listing resources.
 */
package dev.braritec.rpg.mixin.client;

import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * When a namespace root is listed with an empty directory, the prefix ends in a double slash;
 * one slash is dropped so entries directly under the namespace still match.
 */
@Mixin(FilePackResources.class)
abstract class FilePackRootInventoryMixin {
	/**
	 * Every startsWith call in listResources is redirected. Only an empty directory with a prefix
	 * ending in two slashes is trimmed, so "assets/ns//" is tested as "assets/ns/"; all other
	 * prefixes pass through unchanged.
	 */
	@Redirect(
		method = "listResources",
		at = @At(value = "INVOKE", target = "Ljava/lang/String;startsWith(Ljava/lang/String;)Z")
	)
	private boolean forest$listNamespaceRoot(String name, String prefix, PackType type, String namespace, String directory, PackResources.ResourceOutput output) {
		return name.startsWith(directory.isEmpty() && prefix.endsWith("//")
			? prefix.substring(0, prefix.length() - 1)
			: prefix);
	}

}
