/*
 * Registers a tint source for the potion_cauldron block in the default BlockColors. Outside a
 * world the tint is a fixed color. In a world it is the potion color of the cauldron block
 * entity's sampled item, made fully opaque.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.city.PotionCauldronEntity;

import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tints the potion cauldron with the color of its sampled drink.
 */
@Mixin(BlockColors.class)
abstract class PotionCauldronColorMixin {
    @Unique
    private static final BlockTintSource FOREST_DRINK = new BlockTintSource() {
        @Override
        public int color(BlockState state) {
            // Fixed ARGB fallback. It is used when there is no world context, and when the sample
            // has no potion contents.
            return 0xFF389BCC;
        }

        @Override
        public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
            // Level and position can be null, and the block entity may be missing or of another
            // type. Every such case falls back to the fixed color.
            if (level != null && pos != null && level.getBlockEntity(pos) instanceof PotionCauldronEntity pot) {
                PotionContents c = pot.sample().get(DataComponents.POTION_CONTENTS);
                // OR-ing in 0xFF000000 forces full alpha; for example, 0x3F76E4 becomes
                // 0xFF3F76E4.
                if (c != null) return 0xFF000000 | c.getColor();
            }
            return color(state);
        }
    };

    @Inject(method = "createDefault", at = @At("RETURN"))
    private static void forest$register(CallbackInfoReturnable<BlockColors> ci) {
        // Injected at return, so the vanilla defaults are already registered. The block is looked
        // up by its catalog id and given this single tint source.
        ci.getReturnValue().register(List.of(FOREST_DRINK),
                new Block[]{BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("potion_cauldron"))});
    }
}
