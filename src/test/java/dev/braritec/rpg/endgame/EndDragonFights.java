/*
 * Puts the shared End's dragon fight back to never having killed a dragon after a test killed the
 * fight's dragon; the fight itself offers no way to forget a kill.
 */
package dev.braritec.rpg.endgame;

import net.minecraft.world.level.dimension.end.EndDragonFight;

public final class EndDragonFights {
    private EndDragonFights() {
    }

    public static void forgetKill(EndDragonFight fight) {
        try {
            var killed = EndDragonFight.class.getDeclaredField("previouslyKilled");
            killed.setAccessible(true);
            killed.setBoolean(fight, false);
            var dragon = EndDragonFight.class.getDeclaredField("dragonUUID");
            dragon.setAccessible(true);
            dragon.set(fight, null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
