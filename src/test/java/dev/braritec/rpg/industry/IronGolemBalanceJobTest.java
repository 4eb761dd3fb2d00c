/*
 * Checks what IronGolemBalanceMixin saves and restores through GolemAbilities: a new golem reports the
 * default 40-tick recovery, a restored recovery is clamped to 40..240, and restoring applies the iron spec.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.fortification.FortificationTier;
import dev.braritec.rpg.industry.city.GolemAbilities;
import dev.braritec.rpg.industry.city.GolemCatalog;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IronGolemBalanceJobTest {

    @Test
    void restoredRecoveryIsClampedAndSpecApplied() {
        var golem = new IronGolem(EntityTypes.IRON_GOLEM, TestServer.host().server().overworld());
        assertEquals(40, GolemAbilities.remaining(golem));
        GolemAbilities.restore(golem, 10);
        assertEquals(40, GolemAbilities.remaining(golem));
        GolemAbilities.restore(golem, 999);
        assertEquals(240, GolemAbilities.remaining(golem));
        GolemAbilities.restore(golem, 120);
        assertEquals(120, GolemAbilities.remaining(golem));
        GolemCatalog.Spec iron = GolemCatalog.spec(FortificationTier.IRON);
        assertEquals(iron.health(), golem.getMaxHealth(), 1e-6);
        assertEquals(iron.health(), golem.getHealth(), 1e-6);
        assertEquals(8f, GolemAbilities.incoming(golem, 8f));
    }
}
