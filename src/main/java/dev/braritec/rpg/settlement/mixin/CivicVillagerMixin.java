/*
 * Hooks the vanilla villager into the civic and colony systems at five points: the end of each
 * tick, right-click interaction, breeding, restock and special prices, and the server AI step.
 * Colony hooks take precedence. A villager whose UUID ColonyCommit has locked refuses interaction,
 * and a villager in an enabled colony town runs only colony duty in its AI step. Villagers outside
 * a colony fall back to the CivicRuntime and CivicCommunityService behaviours.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.CivicCommunityService;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicTrades;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyConfig;
import dev.braritec.rpg.settlement.colony.ColonyExecution;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyTown;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Villager.class)
abstract class CivicVillagerMixin {
    /**
     * Runs after vanilla ticking. CivicRuntime ticks on every side, while the colony visual check
     * runs only on a server level and only when the villager belongs to a town.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void civicTick(CallbackInfo ci) {
        Villager v = (Villager)(Object)this;
        CivicRuntime.tick(v);
        if (v.level() instanceof ServerLevel level) {
            ColonyTown t = ColonyRuntime.town(v);
            if (t != null) ColonyExecution.validateVisual(v, level, t);
        }
    }
    @Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
    private void interact(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        // The lock check comes first and applies to both hands, so a locked villager fails every
        // interaction before colony handling is tried.
        if (player instanceof ServerPlayer sp && ColonyCommit.entityLocked(sp.level(), ((Villager)(Object)this).getUUID())) {
            cir.setReturnValue(InteractionResult.FAIL);
            return;
        }
        // Vanilla calls mobInteract once per hand, so limiting this to the main hand keeps
        // ColonyRuntime.interact from running twice for one click. When it returns false, the
        // CivicRuntime fallback decides, and when that returns false too, vanilla trading proceeds.
        if (player instanceof ServerPlayer sp && hand == InteractionHand.MAIN_HAND && (ColonyRuntime.interact(sp, (Villager)(Object)this, hand) || CivicRuntime.interact(sp, (Villager)(Object)this))) cir.setReturnValue(InteractionResult.SUCCESS);
    }

    @Inject(method = "getBreedOffspring(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/AgeableMob;)Lnet/minecraft/world/entity/npc/villager/Villager;", at = @At("HEAD"), cancellable = true)
    private void family(ServerLevel level, AgeableMob mate, CallbackInfoReturnable<Villager> cir) {
        // A null return skips vanilla child creation entirely, so no offspring is produced when
        // CivicRuntime forbids the pair. Non-villager mates are never filtered.
        if (mate instanceof Villager partner && !CivicRuntime.mayBreed((Villager)(Object)this, partner)) cir.setReturnValue(null);
    }

    @Inject(method = "getBreedOffspring(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/AgeableMob;)Lnet/minecraft/world/entity/npc/villager/Villager;", at = @At("RETURN"))
    private void lineage(ServerLevel level, AgeableMob mate, CallbackInfoReturnable<Villager> cir) {
        // Runs only when the original method body returns, not after family cancels it, so
        // CivicRuntime.child never sees a vetoed pair.
        if (mate instanceof Villager partner) CivicRuntime.child((Villager)(Object)this, partner, cir.getReturnValue());
    }

    /**
     * The offers list is fetched and discarded right after restocking; the call exists only for
     * the side effects getOffers has.
     */
    @Inject(method = "restock", at = @At("TAIL"))
    private void preserveStock(CallbackInfo ci) { ((Villager)(Object)this).getOffers(); }

    /**
     * Applied after vanilla computes its special prices for this player, so CivicTrades adjusts
     * the final values.
     */
    @Inject(method = "updateSpecialPrices", at = @At("TAIL"))
    private void prices(Player player, CallbackInfo ci) { CivicTrades.prices((Villager)(Object)this, player); }

    @Inject(method = "customServerAiStep", at = @At("HEAD"), cancellable = true)
    private void defend(ServerLevel level, CallbackInfo ci) {
        Villager v = (Villager)(Object)this;
        ColonyTown colony = ColonyRuntime.town(v);
        // Colony mode needs three things: the villager's town, that town's charter enabled, and
        // the server-wide ColonyConfig enabled. When it applies, the civic hooks below never run,
        // and vanilla AI is skipped only if colony duty reports it acted.
        if (colony != null && colony.charter.enabled() && ColonyConfig.get(level.getServer()).enabled()) { if (ColonyRuntime.duty(v, level)) ci.cancel(); return; }
        // The OR short-circuits in priority order: defence, then social behaviour, then civic
        // duty. The first that returns true cancels the vanilla AI step and the later ones are not
        // called.
        if (CivicRuntime.defend(v, level) || CivicCommunityService.social(v, level) || CivicRuntime.duty(v, level)) ci.cancel();
    }
}
