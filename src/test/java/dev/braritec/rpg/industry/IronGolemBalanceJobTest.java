/*
 * Checks what IronGolemBalanceMixin does through the golem's vanilla steps: IronGolem.createAttributes
 * gives the iron spec's health, a new golem's save (Entity.saveWithoutId, running addAdditionalSaveData)
 * holds the default 40-tick recovery, and a loaded recovery (Entity.load, running readAdditionalSaveData)
 * is clamped to 40..240.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.fortification.FortificationTier;
import dev.braritec.rpg.industry.city.GolemCatalog;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Builds an unspawned iron golem in the overworld and checks the balance values through the
 * golem's own attribute and save steps. savedRecovery writes the golem to a fresh tag and reads
 * back ForestRoleRecovery, so every recovery assertion sees what the save step writes. The test
 * loads one reused tag twice, first with 999 and then with 10, and reads the stored value back
 * after each load.
 */
class IronGolemBalanceJobTest {

    private static int savedRecovery(IronGolem golem) {
        TagValueOutput out = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        golem.saveWithoutId(out);
        // The -1 fallback marks a missing key, and it cannot be confused with a saved value
        // because saved values sit at 40 or above.
        return out.buildResult().getIntOr("ForestRoleRecovery", -1);
    }

    @Test
    void loadedRecoveryIsClampedAndSpecApplied() {
        var server = TestServer.host().server();
        var golem = new IronGolem(EntityTypes.IRON_GOLEM, server.overworld());
        // The base health is a double, so the comparison allows a 1e-6 tolerance.
        assertEquals(GolemCatalog.spec(FortificationTier.IRON).health(), IronGolem.createAttributes().build().getBaseValue(Attributes.MAX_HEALTH), 1e-6);
        assertEquals(40, savedRecovery(golem));
        CompoundTag save = new CompoundTag();
        save.putInt("ForestRoleRecovery", 999);
        golem.load(TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), save));
        assertEquals(240, savedRecovery(golem));
        // putInt replaces 999 in the same tag, so the second load sees only 10, which is below the
        // floor and comes back as 40.
        save.putInt("ForestRoleRecovery", 10);
        golem.load(TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), save));
        assertEquals(40, savedRecovery(golem));
    }
}
