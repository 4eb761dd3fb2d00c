/*
 * Checks the other hydration sources: potions, honey and milk restore their configured amounts,
 * food adds one point, and a prepared meal adds its extra amount while a non-positive one is ignored.
 */
package dev.braritec.rpg.thirst;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.config.RpgServerConfigService;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DrinkHydrationTest {
    private static int thirst() {
        return PlayerThirstAttachments.get(TestServer.host().player()).thirstLevel();
    }

    /**
     * Resets thirst to its initial data and spends 15 through salt. This leaves room below the
     * maximum, so the measured gain is the source's own amount and not a clipped one.
     */
    private static int gain(Runnable drink) {
        var player = TestServer.host().player();
        player.setAttached(PlayerThirstAttachments.PLAYER_THIRST, PlayerThirstData.initial());
        PlayerThirstService.consumeForSalt(player, 15);
        int before = thirst();
        drink.run();
        return thirst() - before;
    }

    @Test
    void eachSourceRestoresItsConfiguredAmount() {
        var player = TestServer.host().player();
        // Saves the player's thirst data and restores it in finally, so the other thirst tests
        // start from the same state.
        var saved = PlayerThirstAttachments.getOrCreate(player);
        var advanced = RpgServerConfigService.current(player.level().getServer()).survivalAdvanced();
        try {
            assertEquals(advanced.potionRestore(), gain(() -> PlayerThirstService.drinkPotion(player)));
            assertEquals(advanced.honeyBottleRestore(), gain(() -> PlayerThirstService.drinkHoney(player)));
            assertEquals(advanced.milkBucketRestore(), gain(() -> PlayerThirstService.drinkMilk(player)));
            // Any food adds exactly one point.
            assertEquals(1, gain(() -> PlayerThirstService.hydrateFromFood(player)));
            assertEquals(3, gain(() -> PlayerThirstService.hydrateFromMeal(player, 3)));
            // A meal with a non-positive extra amount adds nothing.
            assertEquals(0, gain(() -> PlayerThirstService.hydrateFromMeal(player, 0)));
        } finally {
            player.setAttached(PlayerThirstAttachments.PLAYER_THIRST, saved);
            TestServer.run("tick 0");
        }
    }
}
