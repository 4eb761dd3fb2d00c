/*
 * Routes Mob targeting and interaction through Necromancy. setTarget is refused when
 * Necromancy.mayTarget rejects the pair. Player interaction with a mob that Necromancy.marked
 * reports is handled by Necromancy.interact on the server instead of vanilla interact.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.spell.Necromancy;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
abstract class BoneGuardianTargetMixin {
    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void forest$ownedHelper(LivingEntity target, CallbackInfo ci) {
        // A null target is never blocked, so clearing a target always works.
        if (
            target != null
                && !Necromancy.mayTarget((Mob) (Object) this, target)
        ) ci.cancel();
    }

    @WrapMethod(method = "interact")
    private InteractionResult forest$temporaryEquipment(
        Player player,
        InteractionHand hand,
        Vec3 hit,
        Operation<InteractionResult> original
    ) {
        Mob self = (Mob) (Object) this;
        // Unmarked mobs keep vanilla interaction exactly.
        if (!Necromancy.marked(self)) return original.call(player, hand, hit);
        if (player instanceof ServerPlayer server) {
            InteractionResult result = Necromancy.interact(server, self, hand);
            // A null result from Necromancy.interact becomes FAIL.
            return result == null ? InteractionResult.FAIL : result;
        }
        // For a non-server player, such as the client side, SUCCESS is returned and vanilla
        // interact never runs.
        return InteractionResult.SUCCESS;
    }
}
