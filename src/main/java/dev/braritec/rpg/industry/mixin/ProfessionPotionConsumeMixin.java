/*
 * Takes the professional quality boost out of a potion's duration when a server player whose
 * profession work is invalid drinks it. The duration scale is lowered around the vanilla consume
 * call and then put back.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemStack.class)
abstract class ProfessionPotionConsumeMixin {
    @WrapMethod(method = "finishUsingItem")
    private ItemStack forest$normalizedQuality(Level level, LivingEntity entity, Operation<ItemStack> original) {
        ItemStack stack = (ItemStack) (Object) this;
        // A missing scale is treated as 1.0, and this value is the one restored afterwards.
        float scale = stack.getOrDefault(DataComponents.POTION_DURATION_SCALE, 1.0F);
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Quality is stored under forest_potion_quality_bp and is 0 when absent, which turns
        // normalizing off.
        int professional = custom.getIntOr("forest_potion_quality_bp", 0);
        // Quality is clamped to 0..1000 and read as parts of 10000, so 500 divides the scale by
        // 1.05, turning 1.05 back into 1.0.
        boolean normalize = entity instanceof ServerPlayer p && ProfessionWork.ready() && ProfessionWork.invalid(p) && professional > 0;
        // Removes the professional duration bonus for this use only; the original scale is restored afterwards.
        if (normalize)
            stack.set(DataComponents.POTION_DURATION_SCALE, scale / (1.0F + Math.clamp(professional, 0, 1000) / 10000.0F));
        try {
            return original.call(level, entity);
        } finally {
            // Runs in finally so the scale is restored even if consuming the item throws.
            if (normalize) stack.set(DataComponents.POTION_DURATION_SCALE, scale);
        }
    }
}
