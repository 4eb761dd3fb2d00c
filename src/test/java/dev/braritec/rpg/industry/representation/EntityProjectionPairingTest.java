/*
 * Checks the Bedrock projections' record of what players see: when an entity is added to the level
 * near a player, the chunk map's tracker pairs it with the player (ServerEntity.sendPairingData), so
 * a linked fish gets its Ecos view and a penguin its bestiary view; when the entity is removed
 * (Entity.remove) both views are dropped.
 */
package dev.braritec.rpg.industry.representation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.creature.bestiary.BestiaryTypes;
import dev.braritec.rpg.industry.linked.LinkedCatalog;
import dev.braritec.rpg.industry.linked.LinkedEntities;
import dev.braritec.rpg.industry.linked.LinkedFish;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import org.junit.jupiter.api.Test;

class EntityProjectionPairingTest {
    @Test
    void pairingRecordsTheViewsAndRemovalDropsThem() {
        var player = TestServer.host().player();
        var level = player.level();
        String kind = LinkedCatalog.FISH.getFirst();
        LinkedFish fish = new LinkedFish(LinkedEntities.fish(kind), level, kind);
        fish.setPos(player.getX() + 3, player.getY(), player.getZ());
        level.addFreshEntity(fish);
        Entity penguin = BestiaryTypes.type(BestiaryKind.PENGUIN).spawn(level, player.blockPosition().east(5), EntitySpawnReason.NATURAL);
        try {
            assertEquals("linked_" + kind, EcosProjection.view(fish.getUUID()).model().id());
            assertEquals(BestiaryKind.PENGUIN, BestiaryProjection.view(penguin.getUUID()).kind());
        } finally {
            fish.discard();
            penguin.discard();
        }
        assertFalse(EcosProjection.views().stream().anyMatch(view -> view.uuid().equals(fish.getUUID())));
        assertFalse(BestiaryProjection.views().stream().anyMatch(view -> view.uuid().equals(penguin.getUUID())));
    }
}
