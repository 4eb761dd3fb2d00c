/*
 * Exposes TamableAnimal's static DATA_FLAGS_ID synced-data key; Mixin supplies the body, so the
 * thrown error is not reached once the mixin is applied.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.TamableAnimal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TamableAnimal.class) public interface EcosTamableDataAccess {
    @Accessor("DATA_FLAGS_ID") static EntityDataAccessor<Byte> forestEcosTamableFlags() {
        throw new AssertionError();
    }
}
