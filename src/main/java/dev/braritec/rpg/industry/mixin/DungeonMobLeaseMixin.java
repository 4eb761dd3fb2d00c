/*
 * Ties Mob ticking and guaranteed-drop changes to DungeonMobLease. Expiry is checked every 20
 * ticks, or on every tick while the mob is retiring, and an expired mob skips the rest of its
 * tick. Every setGuaranteedDrop call reports its slot to DungeonMobLease.external.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.dungeon.DungeonMobLease;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)abstract class DungeonMobLeaseMixin{
@Inject(method="tick",at=@At("HEAD"),cancellable=true)
    private void forest$expireRun(CallbackInfo ci){
        Mob mob=(Mob)(Object)this;
        // For example, a mob checks at tickCount 40 but not at 41 unless it is retiring; when
        // expired returns true, the vanilla tick does not run.
        if(mob.level() instanceof ServerLevel level&&(mob.tickCount%20==0||DungeonMobLease.retiring(mob))&&DungeonMobLease.expired(mob,level))ci.cancel();
    }
@Inject(method="setGuaranteedDrop",at=@At("TAIL"))
    private void forest$actualExternalEquipment(EquipmentSlot slot,CallbackInfo ci){DungeonMobLease.external((Mob)(Object)this,slot);}
}
