/*
 * Adds botany hooks to the sniffer. After the sniffer drops from its gift loot table while digging
 * a seed, BotanySniffer.dug receives the sniffer and its head block. Any interaction made with a
 * brush in hand is taken over completely. For a server player, BotanySniffer.interact runs, and on
 * both sides the interaction reports success, so vanilla interaction handling is skipped. The
 * class also fulfils BotanySnifferAccess by invoking the sniffer's canDig check.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.botany.BotanySniffer;
import dev.braritec.rpg.industry.botany.BotanySnifferAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Sniffer.class)
abstract class SnifferBotanyMixin implements BotanySnifferAccess {
    /**
     * This is a shadow of the sniffer's own getHeadBlock; Mixin replaces the AssertionError body,
     * so it never runs.
     */
    @Shadow private BlockPos getHeadBlock() { throw new AssertionError(); }
    @Override @Invoker("canDig") public abstract boolean forest$canDig(BlockPos pos);

    /**
     * The injection runs right after the gift-loot call whatever that call returned, so dug fires
     * even when nothing dropped.
     */
    @Inject(method = "dropSeed", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/animal/sniffer/Sniffer;dropFromGiftLootTable(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/resources/ResourceKey;Ljava/util/function/BiConsumer;)Z", shift = At.Shift.AFTER))
    private void forest$ancientSeed(CallbackInfo ci) { BotanySniffer.dug((Sniffer) (Object) this, getHeadBlock()); }

    @Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
    private void forest$botanist(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> ci) {
        if (player.getItemInHand(hand).is(Items.BRUSH)) {
            if (player instanceof ServerPlayer serverPlayer) BotanySniffer.interact(serverPlayer, (Sniffer) (Object) this);
            // Success is returned for any player holding a brush, client-side ones included, so
            // vanilla handling never runs for brush interactions.
            ci.setReturnValue(InteractionResult.SUCCESS);
        }
    }
}
