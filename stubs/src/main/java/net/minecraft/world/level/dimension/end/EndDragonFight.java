// Stand-in for Minecraft's net.minecraft.world.level.dimension.end.EndDragonFight: the End's dragon and whether it was ever killed; the fight's dragon's death records the kill.
package net.minecraft.world.level.dimension.end;

import java.util.UUID;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EndDragonFight {
    private UUID dragonUUID;
    private boolean previouslyKilled;

    public EndDragonFight(UUID dragonUUID, boolean previouslyKilled) {
        this.dragonUUID = dragonUUID;
        this.previouslyKilled = previouslyKilled;
    }

    public UUID dragonUUID() {
        return dragonUUID;
    }

    public boolean hasPreviouslyKilledDragon() {
        return previouslyKilled;
    }

    // A dragon born in the End becomes the fight's dragon when the fight has none alive in the level.
    public void updateDragon(EnderDragon dragon) {
        if (dragonUUID == null || !(dragon.level().getEntity(dragonUUID) instanceof EnderDragon current && current.isAlive())) {
            dragonUUID = dragon.getUUID();
        }
    }

    public void setDragonKilled(EnderDragon dragon) {
        if (dragon != null && dragon.getUUID().equals(dragonUUID)) {
            previouslyKilled = true;
            dragonUUID = null;
        }
    }
}
