/*
 * Records a finance loss when an explosion caused by an unignited creeper or by a ghast destroys a
 * dropped cargo stack. The HEAD hook on hurtServer builds a FinanceLosses.Proof only when the
 * stack's cargo receipt and finance policy agree, and keeps it in a per-entity field. The RETURN
 * hook takes that field and records the proof only if the damage call returned true and the item
 * entity ended up removed. Both hooks clear the field, so a proof from one hit never reaches a
 * later one.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.cargo.CargoRecord;
import dev.braritec.rpg.industry.cargo.CargoStacks;
import dev.braritec.rpg.industry.cargo.CargoState;
import dev.braritec.rpg.industry.finance.FinanceLosses;
import dev.braritec.rpg.industry.finance.FinancePolicy;
import dev.braritec.rpg.industry.finance.FinanceState;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Ghast;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemEntity.class)
public abstract class FinanceCargoLossMixin {
    /**
     * Set only by the HEAD hook and read by the RETURN hook of the same hurtServer call; null
     * means there is no qualifying loss.
     */
    @Unique private FinanceLosses.Proof forest$loss;

    @Inject(method = "hurtServer", at = @At("HEAD"))
    private void forest$before(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        forest$loss = null;
        ItemEntity item = (ItemEntity) (Object) this;
        if (item.isRemoved() || !source.is(DamageTypeTags.IS_EXPLOSION)) return;
        Entity hostile = source.getEntity();
        // A creeper counts only while isIgnited() is false, and a ghast always counts; any other
        // source entity, or none, gives null and no proof.
        String kind = hostile instanceof Creeper creeper && !creeper.isIgnited()
                ? "creeper" : hostile instanceof Ghast ? "ghast" : null;
        if (kind == null) return;
        try {
            UUID id = CargoStacks.id(item.getItem()).orElse(null);
            if (id == null) return;
            CargoRecord r = CargoState.get(level.getServer()).receipt(id).orElse(null);
            FinancePolicy policy = FinanceState.get(level.getServer()).policy(id);
            // The timestamp comes from the overworld clock, not from the item's own level.
            long now = level.getServer().overworld().getGameTime();
            // Every check must pass: receipt and policy both at stage 0, a policy created no later
            // than now, matching owner and digest, and a stack that still matches the receipt.
            if (r == null || r.stage() != 0 || policy == null || policy.stage() != 0
                || policy.created() > now || !policy.owner().equals(r.owner())
                || !policy.digest().equals(r.digest())
                || !CargoStacks.matches(level.registryAccess(), item.getItem(), r)) return;
            forest$loss = new FinanceLosses.Proof(id, r.digest(), now,
                    GlobalPos.of(level.dimension(), item.blockPosition()),
                    hostile.getUUID(), kind);
        } catch (RuntimeException unavailable) {
            // A failure while gathering evidence only logs the exception class and leaves
            // forest$loss null, so no loss is recorded.
            LoggerFactory.getLogger("ForestBank").warn(
                    "Cargo loss evidence unavailable; original ledgers retained ({})",
                    unavailable.getClass().getSimpleName());
        }
    }

    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void forest$after(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        FinanceLosses.Proof proof = forest$loss; forest$loss = null;
        // Recorded only when damage was applied and the entity is now removed, meaning this hit
        // destroyed the stack.
        if (proof == null || !Boolean.TRUE.equals(cir.getReturnValue())
                || !((ItemEntity) (Object) this).isRemoved()) return;
        // A failure here is logged as an error and the proof is dropped, because the field was
        // already cleared.
        try { FinanceLosses.get(level.getServer()).record(proof); }
        catch (RuntimeException unavailable) {
            LoggerFactory.getLogger("ForestBank").error(
                    "Native cargo loss could not be recorded; recovery required ({})",
                    unavailable.getClass().getSimpleName());
        }
    }
}
