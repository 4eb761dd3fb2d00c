/*
 * After an item entity moves, ItemTerritoryMovementService.enforceAfterMove compares where it was
 * with where it landed and puts it back when the path left its territory. Other entities move as
 * vanilla does.
 */
package dev.braritec.rpg.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.territory.ItemTerritoryMovementService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
abstract class ItemEntityTerritoryMixin {
    @WrapMethod(method = "move")
    private void braritecRpg$containItem(MoverType type, Vec3 movement, Operation<Void> original) {
        Vec3 previous = ((Entity) (Object) this).position();
        original.call(type, movement);
        if ((Object) this instanceof ItemEntity item) ItemTerritoryMovementService.enforceAfterMove(item, previous);
    }
}
