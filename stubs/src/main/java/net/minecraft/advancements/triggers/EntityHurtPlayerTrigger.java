// Stand-in for Minecraft's net.minecraft.advancements.triggers.EntityHurtPlayerTrigger: fires when an entity hurts a player; records each firing.
package net.minecraft.advancements.triggers;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public class EntityHurtPlayerTrigger extends CriterionTrigger {
    public void trigger(ServerPlayer player, DamageSource source, float dealt, float taken, boolean blocked) {
        record(player, source, dealt, taken, blocked);
    }
}
