/*
 * Exposes the two halves of a CompoundContainer, such as a double chest. The forest$ pair
 * implements CompoundContainerParts, so other code can read the halves through that interface
 * without referring to the mixin. The braritec$ pair reads the same two fields under other
 * names.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.territory.CompoundContainerParts;

import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CompoundContainer.class)
public interface CompoundContainerAccessor extends CompoundContainerParts {
    @Override
    @Accessor("container1")
    Container forest$first();

    @Override
    @Accessor("container2")
    Container forest$second();

    @Accessor("container1")
    Container braritec$getContainer1();

    @Accessor("container2")
    Container braritec$getContainer2();
}
