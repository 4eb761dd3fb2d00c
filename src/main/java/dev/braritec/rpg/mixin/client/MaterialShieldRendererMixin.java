/*
 * Changes the shield sprite local in the renderer's submit method as it is stored, and swaps in a
 * per-material texture for the mod's own shield items. The item's ITEM_MODEL component decides the
 * material. Any other item, or an unknown path, keeps the vanilla sprite.
 */
package dev.braritec.rpg.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.ShieldSpecialRenderer;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Sustituye el sprite del escudo por el de su material cuando el modelo del ítem es uno de
 * los escudos del mod.
 */
@Mixin(ShieldSpecialRenderer.class)
abstract class MaterialShieldRendererMixin {

	/**
	 * ordinal 0 selects the first SpriteId local stored in submit. The value returned here is what
	 * gets stored, so every later use of that local sees the replacement.
	 */
	@ModifyVariable(method = "submit(Lnet/minecraft/core/component/DataComponentMap;"
			+ "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/"
			+ "SubmitNodeCollector;IIZI)V",
			at = @At("STORE"), ordinal = 0)
	private SpriteId braritecRpg$materialSkin(SpriteId vanilla, DataComponentMap components,
			PoseStack poses, SubmitNodeCollector collector, int light, int overlay, boolean foil,
			int outline) {
		// With no component map there is no item model to inspect, so the vanilla sprite is
		// returned as is.
		if (components == null) {
			return vanilla;
		}
		final Identifier itemModel = components.get(DataComponents.ITEM_MODEL);
		if (itemModel == null || !"braritec_rpg".equals(itemModel.getNamespace())) {
			return vanilla;
		}
		final String material = switch (itemModel.getPath()) {
			case "iron_shield" -> "iron";
			case "steel_shield" -> "steel";
			case "gold_shield" -> "gold";
			case "copper_shield" -> "copper";
			case "bronze_shield" -> "bronze";
			case "diamond_shield" -> "diamond";
			// Both obsidian variants share one texture.
			case "obsidian_shield", "resonant_obsidian_shield" -> "obsidian";
			case "netherite_shield" -> "netherite";
			case "wooden_shield" -> "wooden";
			case "stone_shield" -> "stone";
			default -> null;
		};
		if (material == null) {
			return vanilla;
		}
		// The vanilla atlas is kept and only the texture id changes, so the mod texture has to
		// live in that same atlas. For example, steel_shield yields
		// braritec_rpg:entity/shield/steel.
		return new SpriteId(vanilla.atlasLocation(),
				Identifier.fromNamespaceAndPath("braritec_rpg", "entity/shield/" + material));
	}

}
