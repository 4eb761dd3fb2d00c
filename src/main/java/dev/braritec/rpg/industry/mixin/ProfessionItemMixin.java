/*
 * Hooks three ItemStack paths: using an item on a block, crafting it, and taking durability
 * damage. Block use is checked at the head and can be reported as SUCCESS, which cancels the
 * vanilla use. Crafting is reported after vanilla finishes. The durability amount is replaced
 * before vanilla applies it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.profession.ProfessionActions;
import dev.braritec.rpg.profession.ProfessionBenefits;
import dev.braritec.rpg.profession.ProfessionDemolition;
import dev.braritec.rpg.profession.ProfessionFlight;
import dev.braritec.rpg.profession.ProfessionRuntime;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
abstract class ProfessionItemMixin {
    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void forest$orderedWork(UseOnContext context, CallbackInfoReturnable<InteractionResult> ci) {
        if (context.getPlayer() instanceof ServerPlayer p) {
            ItemStack stack = (ItemStack) (Object) this;
            // A stack with no custom data, or without this key, yields an empty string, which
            // fails the prefix check below.
            String document = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("forest_profession_document", "");
            // Shift-using a logistics document goes only to the manifest handler. If the handler
            // declines, the early return lets vanilla use run and skips demolition marking.
            if (document.startsWith("logistics_") && p.isShiftKeyDown()) {
                if (ProfessionRuntime.manifest(p)) ci.setReturnValue(InteractionResult.SUCCESS);
                return;
            }
            // Any other item used by a server player may be claimed by demolition marking; a false
            // result leaves the click to vanilla.
            if (ProfessionDemolition.mark(p, stack, context.getClickedPos())) ci.setReturnValue(InteractionResult.SUCCESS);
        }
    }

    /**
     * Runs at TAIL so the report comes after vanilla's own crafting handling and includes the
     * crafted count.
     */
    @Inject(method = "onCraftedBy", at = @At("TAIL"))
    private void forest$craft(Player player, int count, CallbackInfo ci) {
        if (player instanceof ServerPlayer p) ProfessionActions.crafted(p, (ItemStack) (Object) this, count);
    }

    @ModifyVariable(method = "hurtAndBreak(ILnet/minecraft/server/level/ServerLevel;Lnet/minecraft/server/level/ServerPlayer;Ljava/util/function/Consumer;)V",
            at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private int forest$wear(int amount, int original, ServerLevel level, ServerPlayer p, Consumer<ItemStack> onBreak) {
        // Profession durability benefits may lower the amount, and the returned value replaces the
        // damage that vanilla then applies.
        int remaining = ProfessionBenefits.durability(p, (ItemStack) (Object) this, amount);
        // Elytra wear is reported with the already reduced amount, and only when a player is
        // present, because p can be null on this path.
        if (p != null && ((ItemStack) (Object) this).is(Items.ELYTRA)) ProfessionFlight.wear(p, (ItemStack) (Object) this, remaining);
        return remaining;
    }
}
