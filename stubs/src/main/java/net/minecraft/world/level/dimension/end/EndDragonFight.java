// Stand-in for Minecraft's net.minecraft.world.level.dimension.end.EndDragonFight: the End's dragon and whether it was ever killed.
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

    public void setDragonKilled(EnderDragon dragon) {
        if (dragon != null && dragon.getUUID().equals(dragonUUID)) {
            previouslyKilled = true;
            dragonUUID = null;
        }
    }
}
