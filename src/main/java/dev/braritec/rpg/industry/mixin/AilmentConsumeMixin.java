/*
 * Wraps item use completion so that an affected creature drinking a honey bottle on the server is
 * cured.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.ailment.Ailments;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemStack.class)
abstract class AilmentConsumeMixin {
    /** Cures an affected patient only when a honey bottle was actually consumed. */
    @WrapMethod(method = "finishUsingItem")
    private ItemStack forest$consumedRemedy(Level level, LivingEntity patient, Operation<ItemStack> original) {
        ItemStack stack = (ItemStack) (Object) this;
        // Count and type are captured before the original call, since finishing use may shrink
        // this stack or return another.
        int count = stack.getCount();
        boolean honey = stack.is(Items.HONEY_BOTTLE);
        boolean eligible = level instanceof ServerLevel && count > 0 && honey && Ailments.affected(patient);
        ItemStack result = original.call(level, patient);
        // The cure applies only if the stack shrank or the returned stack is no longer a honey
        // bottle, so a use that consumed nothing leaves the ailment.
        if (eligible && (stack.getCount() < count || !result.is(Items.HONEY_BOTTLE))) Ailments.cure(patient);
        return result;
    }
}
