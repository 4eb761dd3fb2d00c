/*
 * Mixin invoker interface that calls Display's setWidth and setHeight, letting ship code size a
 * display entity through a cast.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokers for a display's width and height. */
@Mixin(Display.class)
public interface ShipDisplayAccess {
    @Invoker("setWidth") void forest$shipWidth(float width);
    @Invoker("setHeight") void forest$shipHeight(float height);
}
