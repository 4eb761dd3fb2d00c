/*
 * Lets outside code set a Display entity's transformation, its transformation interpolation
 * duration and delay, and its view range by casting the entity to this interface.
 */
package dev.braritec.rpg.industry.mixin;

import com.mojang.math.Transformation;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface FossilDisplayAccess {
    @Invoker("setTransformation") void forest$transform(Transformation value);
    @Invoker("setTransformationInterpolationDuration") void forest$duration(int value);
    @Invoker("setTransformationInterpolationDelay") void forest$delay(int value);
    @Invoker("setViewRange") void forest$viewRange(float value);
}
