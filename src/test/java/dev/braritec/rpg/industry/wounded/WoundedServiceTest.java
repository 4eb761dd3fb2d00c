/*
 * Checks the bleed-out state (WoundedService.down/seconds/tick/died): a downed player is held
 * crawling at one health with the Wounded effect until the record ends, and a passed recovery
 * window is dropped.
 */
package dev.braritec.rpg.industry.wounded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WoundedServiceTest {
    private static ServerPlayer player() {
        return TestServer.host().player();
    }

    private static long now() {
        return TestServer.host().server().overworld().getGameTime();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = player();
        WoundedService.died(p);
        p.setHealth(p.getMaxHealth());
        p.setPose(Pose.STANDING);
        TestServer.run("tick 0");
    }

    /* A bleeding player counts down in seconds, is held crawling at one health, and died clears it all. */
    @Test
    void bleedOutHoldsPlayerDown() {
        ServerPlayer p = player();
        WoundedState.get(TestServer.host().server()).put(p.getUUID(), new WoundedState.Injury(now() + 200, 0L, "minecraft:generic", ""));
        assertTrue(WoundedService.down(p));
        assertEquals(10, WoundedService.seconds(p));
        p.setHealth(15.0F);
        WoundedService.tick(p);
        assertEquals(1.0F, p.getHealth());
        assertEquals(Pose.SWIMMING, p.getPose());
        assertTrue(p.hasEffect(BuiltInRegistries.MOB_EFFECT.get(WoundedService.EFFECT).orElseThrow()));
        WoundedService.died(p);
        assertFalse(WoundedService.down(p));
        assertEquals(0, WoundedService.seconds(p));
        assertFalse(p.hasEffect(BuiltInRegistries.MOB_EFFECT.get(WoundedService.EFFECT).orElseThrow()));
    }

    /* A revived record stays during its recovery window and is dropped once it has passed. */
    @Test
    void recoveryWindowExpires() {
        ServerPlayer p = player();
        WoundedState state = WoundedState.get(TestServer.host().server());
        state.put(p.getUUID(), new WoundedState.Injury(0L, now() + 100, "", ""));
        WoundedService.tick(p);
        assertNotNull(state.injury(p.getUUID()));
        assertFalse(WoundedService.down(p));
        state.put(p.getUUID(), new WoundedState.Injury(0L, now() - 1, "", ""));
        WoundedService.tick(p);
        assertNull(state.injury(p.getUUID()));
    }
}
