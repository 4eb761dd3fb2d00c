/*
 * Checks ailment cases (Ailments.expose/cure/document/tick): exposure adds the effect and a
 * case, the status document lists it, a cure ends it with a respite that refuses new exposure, and
 * an expired case ends on the once-a-second tick.
 */
package dev.braritec.rpg.industry.ailment;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import org.junit.jupiter.api.Test;

class AilmentsTest {
    /* Expose, read the status, cure, and be refused during the respite; unknown kinds are refused. */
    @Test
    void exposeCureAndRespite() {
        ServerPlayer player = TestServer.host().player();
        assertTrue(Printed.text(Ailments.document(player)).startsWith("ailment.braritec_rpg.healthy"));
        assertFalse(Ailments.expose(player, "common_cold"));
        assertTrue(Ailments.expose(player, "sulfur_irritation"));
        assertTrue(Ailments.affected(player));
        assertFalse(Ailments.token(player).isEmpty());
        assertTrue(Printed.text(Ailments.document(player)).startsWith(
            "ailment.braritec_rpg.status[effect.braritec_rpg.sulfur_irritation, ailment.braritec_rpg.remaining[90]]"));
        assertTrue(Ailments.cure(player));
        assertFalse(Ailments.affected(player));
        assertEquals("", Ailments.token(player));
        assertTrue(player.entityTags().stream().anyMatch(tag -> tag.startsWith("forest.ailment.rest:")));
        assertFalse(Ailments.expose(player, "resonance_fatigue"));
        assertTrue(TestServer.run("tick 1").contains("actionbar: ailment.braritec_rpg.recovered"));
    }

    /* A villager's case whose effect has run out ends on its next once-a-second check with a respite. */
    @Test
    void expiredCaseEndsOnTick() {
        ServerLevel level = TestServer.host().server().overworld();
        Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.MOB_SUMMONED);
        villager.setPos(8000.5, 70, 8000.5);
        level.addFreshEntity(villager);
        assertTrue(Ailments.expose(villager, "resonance_fatigue"));
        BuiltInRegistries.MOB_EFFECT.get(IndustryCatalog.id("resonance_fatigue")).ifPresent(villager::removeEffect);
        villager.tickCount = 41;
        Ailments.tick(villager);
        assertFalse(Ailments.token(villager).isEmpty());
        villager.tickCount = 60;
        Ailments.tick(villager);
        assertEquals("", Ailments.token(villager));
        assertTrue(villager.entityTags().stream().anyMatch(tag -> tag.startsWith("forest.ailment.rest:")));
    }
}
