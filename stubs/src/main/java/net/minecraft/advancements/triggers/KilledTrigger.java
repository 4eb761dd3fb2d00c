// Stand-in for Minecraft's net.minecraft.advancements.triggers.KilledTrigger: fires when a player kills an entity; records each firing.
package net.minecraft.advancements.triggers;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class KilledTrigger extends CriterionTrigger {
    public void trigger(ServerPlayer player, Entity target, DamageSource source) {
        record(player, target, source);
    }
}
