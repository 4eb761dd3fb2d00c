// Stand-in for Minecraft's Sheets: picks the sprite of a chest.
package net.minecraft.client.renderer;

import java.util.Locale;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * A single chest's sprite gets a "_single" suffix here; Minecraft's single-chest sprites have
 * none.
 */
public class Sheets {
    public static SpriteId chooseSprite(ChestRenderState.ChestMaterialType material, ChestType type) {
        String suffix = type == null ? "" : "_" + type.name().toLowerCase(Locale.ROOT);
        return new SpriteId(Identifier.withDefaultNamespace("textures/atlas/chest.png"),
                Identifier.withDefaultNamespace("entity/chest/" + material.name().toLowerCase(Locale.ROOT) + suffix));
    }
}
