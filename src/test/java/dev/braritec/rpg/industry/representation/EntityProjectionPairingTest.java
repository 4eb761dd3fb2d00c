/*
 * Checks the Bedrock projections' record of what players see: when the tracker pairs an entity with
 * a player (ServerEntity.sendPairingData), a linked fish gets its Ecos view and a penguin its
 * bestiary view; when the entity is removed (Entity.remove) both views are dropped.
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
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerEntity;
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
        fish.setPos(3640.5, 70, 3460.5);
        level.addFreshEntity(fish);
        Entity penguin = BestiaryTypes.type(BestiaryKind.PENGUIN).spawn(level, new BlockPos(3642, 70, 3460), EntitySpawnReason.NATURAL);
        try {
            new ServerEntity(level, fish).addPairing(player);
            new ServerEntity(level, penguin).addPairing(player);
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
