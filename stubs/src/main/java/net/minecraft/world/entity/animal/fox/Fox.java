// Stand-in for Minecraft's net.minecraft.world.entity.animal.fox.Fox: a fox.
package net.minecraft.world.entity.animal.fox;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Fox extends Animal {
    private boolean pouncing;
    private boolean sitting;
    /**
     * Stays empty here; Minecraft's fox records whom it trusts, such as whoever bred it.
     */
    private final List<EntityReference<LivingEntity>> trustedEntities = new ArrayList<>();

    public Fox(EntityType<? extends Fox> type, Level level) {
        super(type, level);
    }

    public boolean isPouncing() {
        return pouncing;
    }

    public boolean isSitting() {
        return sitting;
    }

    private Stream<EntityReference<LivingEntity>> getTrustedEntities() {
        return trustedEntities.stream();
    }
}
