/*
 * Merges the controller stick into the movement the keyboard produced, after each input tick. The
 * combined vector is capped at unit length, and the key flags are widened so they agree with it.
 */
package dev.braritec.rpg.client.controller.mixin;

import dev.braritec.rpg.client.controller.ControllerClient;
import dev.braritec.rpg.controller.ControllerMath;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
abstract class ControllerAnalogMixin extends ClientInput {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$analog(CallbackInfo ci) {
        // Runs at the tail of the keyboard tick, so the vector already holds the key-driven
        // movement. An idle stick leaves the input untouched.
        ControllerMath.Stick stick = ControllerClient.movement();
        if (!stick.moving()) return;
        // The stick components are subtracted from the key values. Both sources count, and the sum
        // can reach past one.
        float strafe = this.moveVector.x - stick.x();
        float forward = this.moveVector.y - stick.y();
        var length = (float) Math.hypot(strafe, forward);
        // Only a combined length above one is normalised. For example, strafe 0 with forward 1.5
        // becomes (0, 1). A partial total such as (0.3, 0.4) is kept, so a light tilt stays slow.
        this.moveVector = length > 1f ? new Vec2(strafe / length, forward / length) : new Vec2(strafe, forward);
        // Keys already held stay pressed; the stick's direction is added on top so
        // anything reading the keys instead of the vector follows the stick too.
        Input key = this.keyPresses;
        this.keyPresses = new Input(key.forward() || forward > 0f, key.backward() || forward < 0f,
                key.left() || strafe > 0f, key.right() || strafe < 0f, key.jump(), key.shift(), key.sprint());
    }
}
