/*
 * Alters shield blocking for mobs that SquireState.isSquire accepts by hooking both the start and
 * the return of LivingEntity.applyItemBlocking. The start hook lets only a shield block, and only
 * against damage whose source position lies in front; otherwise it forces the blocked amount to
 * zero. It stores the accepted shield in a field that the return hook reads and clears, so the two
 * hooks must run as a pair on the same call. The return hook charges durability for the absorbed
 * amount and, when the direct attacker is an iron golem or wields an axe, disables the squire's
 * shield for a while.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.SquireRules;
import dev.braritec.rpg.mobai.life.SquireState;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Only a frontal Squire shield may absorb. The shield then takes durability damage,
 * and a direct iron golem or axe-wielding attacker disables it.
 */
@Mixin(LivingEntity.class)
abstract class SquireBlockingMixin {
    /**
     * Hand-off from the start hook to the return hook; EMPTY means no accepted squire shield block
     * is in progress.
     */
    @Unique private ItemStack forest$blockingShield = ItemStack.EMPTY;

    @Inject(method = "applyItemBlocking", at = @At("HEAD"), cancellable = true)
    private void forest$front(ServerLevel level, DamageSource source,
                              float damage, CallbackInfoReturnable<Float> cir) {
        LivingEntity mob = (LivingEntity) (Object) this;
        // Cleared first so that a shield left over from an earlier call is never charged on this
        // one.
        forest$blockingShield = ItemStack.EMPTY;
        if (!SquireState.isSquire(mob)) return;
        ItemStack shield = mob.getItemBlockingWith();
        // Blocking items other than a shield fall through to vanilla handling.
        if (shield == null || !shield.is(Items.SHIELD)) return;
        Vec3 position = source.getSourcePosition();
        // A source with no position has no known direction and is never blocked; zero means
        // nothing is absorbed.
        if (position == null) {
            cir.setReturnValue(0.0F);
            return;
        }
        // Flattened direction to the source; its dot product with the head facing (1 straight
        // ahead, -1 directly behind) goes to SquireRules.frontal, which decides the front arc.
        Vec3 direction = position.subtract(mob.position()).multiply(1.0, 0.0, 1.0).normalize();
        if (SquireRules.frontal(direction.dot(LivingEntity.calculateViewVector(0.0F, mob.getYHeadRot())))) {
            forest$blockingShield = shield;
        } else {
            cir.setReturnValue(0.0F);
        }
    }

    @Inject(method = "applyItemBlocking", at = @At("RETURN"))
    private void forest$cost(ServerLevel level, DamageSource source,
                             float damage, CallbackInfoReturnable<Float> cir) {
        LivingEntity mob = (LivingEntity) (Object) this;
        ItemStack shield = forest$blockingShield;
        forest$blockingShield = ItemStack.EMPTY;
        // The cost applies only when a shield was accepted and something was actually absorbed.
        if (!SquireState.isSquire(mob) || shield.isEmpty() || cir.getReturnValueF() <= 0.0F) return;
        BlocksAttacks attacks = shield.get(DataComponents.BLOCKS_ATTACKS);
        if (attacks != null) {
            // Durability loss is the shield's BlocksAttacks item-damage function applied to the
            // absorbed amount, charged to the offhand slot.
            shield.hurtAndBreak(attacks.itemDamage().apply(cir.getReturnValueF()), mob, EquipmentSlot.OFFHAND);
        }
        // Only the direct entity is tested, so a projectile's shooter does not trigger the
        // disable.
        if (source.getDirectEntity() instanceof LivingEntity attacker
                && (attacker instanceof IronGolem || attacker.getMainHandItem().is(ItemTags.AXES))) {
            SquireState state = ((SquireState.Carrier) mob).forest$squireState();
            // Disabled for 100 ticks from now; pose 3 is set, the block ends and the break sound
            // plays.
            state.disabledUntil = level.getGameTime() + 100L;
            ((SquireState.Carrier) mob).forest$squirePose((byte) 3);
            mob.stopUsingItem();
            mob.playSound(SoundEvents.SHIELD_BREAK.value(), 0.8F, 0.9F);
        }
    }
}
