/*
 * Gives wave-defense enemy armor stands their own hit rules in place of vanilla ones. Interacting
 * with one fails, so its equipment cannot be swapped. Damage is handled entirely here: only hits
 * traced to a player that WaveDefense allows count, with one accepted hit per ten game ticks per
 * stand, and the stand is removed with sound and particles when its health reaches zero. Ordinary
 * stands keep vanilla behaviour.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.WaveDefense;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ArmorStand.class)
public abstract class WaveAnchorMixin {
    /**
     * Game time before which further hits on this stand are refused. It starts at 0, so the first
     * hit always passes the timing check.
     */
    @Unique private long forest$nextAnchorHit;

    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void noEquipment(Player p, InteractionHand hand, Vec3 point,
            CallbackInfoReturnable<InteractionResult> ci) {
        if (WaveDefense.enemy((ArmorStand) (Object) this)) ci.setReturnValue(InteractionResult.FAIL);
    }

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void owner(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> ci) {
        ArmorStand anchor = (ArmorStand) (Object) this;
        if (!WaveDefense.enemy(anchor)) return; // ordinary stands are unaffected
        ServerPlayer player = ClassArena.owner(source.getEntity());
        // Falls back to the direct entity, such as a projectile, when the causing entity has no
        // owning player.
        if (player == null) player = ClassArena.owner(source.getDirectEntity());
        // Refuses NaN, infinite, zero and negative amounts, since subtracting a negative amount
        // would raise the stand's health.
        if (player == null || !WaveDefense.attackAllowed(player, anchor)
                || !Float.isFinite(amount) || amount <= 0F
                || level.getGameTime() < forest$nextAnchorHit) {
            ci.setReturnValue(false); return;
        }
        // Example: a hit at game time 1000 blocks further hits until 1010. The cooldown is set
        // before the kill check, so it applies on both paths.
        forest$nextAnchorHit = level.getGameTime() + 10L;
        // The raw amount is subtracted with no armour or vanilla invulnerability applied. Example:
        // 20 health and a hit of 7 leave 13.
        float health = anchor.getHealth() - amount;
        if (health <= 0F) {
            // WaveDefense is told of the death before the stand is discarded.
            WaveDefense.died(anchor);
            level.playSound(null, anchor.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 0.8F, 1F);
            level.sendParticles(ParticleTypes.END_ROD, anchor.getX(), anchor.getY()+1, anchor.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
            anchor.discard();
        } else {
            anchor.setHealth(health);
            level.playSound(null, anchor.blockPosition(), SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.HOSTILE, 0.6F, 1.1F);
        }
        // Every path past the enemy check sets a return value, so vanilla hurtServer never runs
        // for anchors, and true reports that the hit landed.
        ci.setReturnValue(true);
    }
}
