// Stand-in for Minecraft's net.minecraft.advancements.triggers.CuredZombieVillagerTrigger: fires when a player cures a zombie villager; records each firing.
package net.minecraft.advancements.triggers;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;

public class CuredZombieVillagerTrigger extends CriterionTrigger {
    public void trigger(ServerPlayer player, Zombie zombie, Villager villager) {
        record(player, zombie, villager);
    }
}
