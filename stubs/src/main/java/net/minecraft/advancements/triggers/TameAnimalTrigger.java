// Stand-in for Minecraft's net.minecraft.advancements.triggers.TameAnimalTrigger: fires when a player tames an animal; records each firing.
package net.minecraft.advancements.triggers;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Animal;

public class TameAnimalTrigger extends CriterionTrigger {
    public void trigger(ServerPlayer player, Animal animal) {
        record(player, animal);
    }
}
