// Stand-in for Minecraft's net.minecraft.advancements.triggers.PlayerHurtEntityTrigger: fires when a player hurts an entity; records each firing.
package net.minecraft.advancements.triggers;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class PlayerHurtEntityTrigger extends CriterionTrigger {
    public void trigger(ServerPlayer player, Entity target, DamageSource source, float dealt, float taken, boolean blocked) {
        record(player, target, source, dealt, taken, blocked);
    }
}
