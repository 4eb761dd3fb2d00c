/*
 * Checks forest creature life and care: a troll under the open daylight sky turns to stone and
 * then ignores use, and a brushed beaver opens its caretaker menu.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Spawns forest creatures by registry id in the shared test host's overworld and drives them
 * directly through tick and interact, then reads the host's output from a zero-length "tick 0" run
 * for the resulting menu line. Each test discards its creature in finally and runs "tick 0" again,
 * so the shared world and player start the next test without it.
 */
class ForestCreatureCareTest {
    /**
     * Looks the type up under the braritec_rpg namespace and casts the new entity to
     * ForestCreature, so an id whose entity is not a ForestCreature fails here with a
     * ClassCastException; every spawn sits at y 70.
     */
    private static ForestCreature spawn(String id, double x, double z) {
        ServerLevel level = TestServer.host().server().overworld();
        ForestCreature mob = (ForestCreature) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", id))
                .create(level, EntitySpawnReason.MOB_SUMMONED);
        mob.setPos(x, 70, z);
        level.addFreshEntity(mob);
        return mob;
    }

    @Test
    void trollTurnsToStoneUnderTheDaylightSkyAndIgnoresUse() {
        ServerLevel level = TestServer.host().server().overworld();
        ForestCreature troll = spawn("troll", 1730.5, 3780.5);
        try {
            // Precondition for the petrify check: daylight and open sky at the troll's block, so a
            // failure here points at the world's time or terrain rather than at the troll.
            assertTrue(level.isBrightOutside() && level.canSeeSky(troll.blockPosition()));
            assertFalse(troll.isPetrified());
            // One direct tick is all the test allows, so the troll must turn to stone on its first
            // tick under these conditions.
            troll.tick();
            assertTrue(troll.isPetrified());
            assertNull(troll.getTarget());
            // Once petrified the troll has no target and answers use with PASS rather than acting.
            assertEquals(InteractionResult.PASS, troll.interact(TestServer.host().player(), InteractionHand.MAIN_HAND));
        } finally {
            troll.discard();
            TestServer.run("tick 0");
        }
    }

    @Test
    void brushedBeaverOpensCaretakerMenu() {
        ForestCreature beaver = spawn("beaver", 1720.5, 3780.5);
        try {
            ServerPlayer p = TestServer.host().player();
            // Puts the player one block east and two north of the beaver, within reach for
            // interact.
            p.teleportTo(1721.5, 70, 3778.5);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BRUSH));
            assertEquals(InteractionResult.SUCCESS, beaver.interact(p, InteractionHand.MAIN_HAND));
            // The opened menu appears only in the output gathered by the next host run, which
            // "tick 0" collects; the beaver's translation key identifies its caretaker menu.
            assertTrue(TestServer.run("tick 0").contains("menu: entity.braritec_rpg.beaver"));
            p.closeContainer();
        } finally {
            beaver.discard();
            // Clears the brush from the shared player's inventory so later tests start
            // empty-handed.
            TestServer.host().player().getInventory().clearContent();
            TestServer.run("tick 0");
        }
    }
}
