/*
 * Replaces the sprite argument of the shulker box renderer's submit method before the body uses
 * it. Each vanilla shulker texture, uncoloured or one of the sixteen dye colours, is mapped to a
 * texture under the mod namespace. The replacement is used only if the renderer's sprite getter
 * actually resolves it; otherwise the vanilla sprite is kept.
 */
package dev.braritec.rpg.mixin.client;

import net.minecraft.client.renderer.blockentity.ShulkerBoxRenderer;
import net.minecraft.client.resources.model.sprite.SpriteGetter;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Sustituye las texturas vanilla de las cajas shulker por las propias del mod, por color.
 * Si el sprite propio no está en el atlas, se mantiene el vanilla.
 */
@Mixin(ShulkerBoxRenderer.class)
abstract class MaterialShulkerBoxRendererMixin {

	/**
	 * The renderer's own sprite getter, used here only to test whether the replacement exists.
	 */
	@Shadow @Final private SpriteGetter sprites;

	@ModifyVariable(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;"
			+ "Lnet/minecraft/client/renderer/SubmitNodeCollector;IIF"
			+ "Lnet/minecraft/client/renderer/feature/"
			+ "ModelFeatureRenderer$CrumblingOverlay;Lnet/minecraft/client/resources/model/sprite/"
			+ "SpriteId;I)V",
			at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private SpriteId braritecRpg$boxSkin(SpriteId vanilla) {
		// Only textures in the minecraft namespace are remapped. A sprite already in another
		// namespace, including the mod's, passes through.
		if (vanilla == null || !"minecraft".equals(vanilla.texture().getNamespace())) {
			return vanilla;
		}

		// The plain shulker texture maps to uncoloured, and the rest map by colour suffix. For
		// example, entity/shulker/shulker_light_blue becomes light_blue.
		final String material = switch (vanilla.texture().getPath()) {
			case "entity/shulker/shulker" -> "uncoloured";
			case "entity/shulker/shulker_white" -> "white";
			case "entity/shulker/shulker_orange" -> "orange";
			case "entity/shulker/shulker_magenta" -> "magenta";
			case "entity/shulker/shulker_light_blue" -> "light_blue";
			case "entity/shulker/shulker_yellow" -> "yellow";
			case "entity/shulker/shulker_lime" -> "lime";
			case "entity/shulker/shulker_pink" -> "pink";
			case "entity/shulker/shulker_gray" -> "gray";
			case "entity/shulker/shulker_light_gray" -> "light_gray";
			case "entity/shulker/shulker_cyan" -> "cyan";
			case "entity/shulker/shulker_purple" -> "purple";
			case "entity/shulker/shulker_blue" -> "blue";
			case "entity/shulker/shulker_brown" -> "brown";
			case "entity/shulker/shulker_green" -> "green";
			case "entity/shulker/shulker_red" -> "red";
			case "entity/shulker/shulker_black" -> "black";
			default -> null;
		};
		if (material == null) {
			return vanilla;
		}

		final SpriteId replacement = new SpriteId(vanilla.atlasLocation(),
				Identifier.fromNamespaceAndPath("braritec_rpg",
						"entity/shulker/materia/native-shulkers/" + material));
		// The resolved sprite's name is compared with the requested id. If they differ, the
		// requested sprite is not in the atlas, so the vanilla sprite is returned instead.
		return replacement.texture().equals(
				sprites.get(replacement).contents().name()) ? replacement : vanilla;
	}

}
