/*
 * Exposes PoiTypes.registerBlockStates as a static call, so other code can attach extra block
 * states to an existing point-of-interest type holder.
 */
package dev.braritec.rpg.creature.mixin;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PoiTypes.class)
public interface RailwayPoiAccess {
    @Invoker("registerBlockStates")
    static void forest$states(Holder<PoiType> holder, Set<BlockState> states) { throw new AssertionError(); }
}
