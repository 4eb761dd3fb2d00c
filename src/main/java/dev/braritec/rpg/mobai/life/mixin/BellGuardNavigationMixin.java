/*
 * Keeps iron golems that have an assigned bell guard home inside allowed space. Every new path
 * handed to navigation is checked against the home and the golem's bell controller. Every
 * navigation tick rechecks the next position the body will move into. Navigation stops when the
 * home is inactive or the step is refused. Golems without an assigned home, and all other mobs,
 * are untouched.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.BellGuardHome;
import dev.braritec.rpg.mobai.life.LivingWorldState;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.pathfinder.Path;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PathNavigation.class)
abstract class BellGuardNavigationMixin {
    @Shadow @Final protected Mob mob;

    @Inject(method = "moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z",
            at = @At("HEAD"), cancellable = true)
    private void forest$guardPath(Path path, double speed,
                                  CallbackInfoReturnable<Boolean> cir) {
        // A null path and non-golem mobs fall through unchanged.
        if (path == null || !(mob instanceof IronGolem golem)) {
            return;
        }
        // An assigned golem whose home is inactive may not start any path. An active home still
        // rejects paths that permittedPath refuses for the golem's bell controller.
        if (BellGuardHome.assigned(golem)
                && (!BellGuardHome.active(golem)
                || !BellGuardHome.permittedPath(golem, path,
                LivingWorldState.of(golem).bellController))) {
            ((PathNavigation) (Object) this).stop();
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void forest$recheckNextVolume(CallbackInfo ci) {
        if (!(mob instanceof IronGolem golem)
                || !BellGuardHome.assigned(golem)) {
            return;
        }
        PathNavigation navigation = (PathNavigation) (Object) this;
        Path path = navigation.getPath();
        // Precedence groups the right side as: path present, not done, and next position refused.
        // An inactive home stops navigation and cancels the tick even when there is no path.
        if (!BellGuardHome.active(golem) || path != null && !path.isDone()
                && !BellGuardHome.permittedBody(golem,
                path.getNextEntityPos(golem),
                LivingWorldState.of(golem).bellController)) {
            navigation.stop();
            ci.cancel();
        }
    }
}
