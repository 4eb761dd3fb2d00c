/*
 * Checks the /companero combat companion commands: a player without the whistle is refused and
 * malformed ids are rejected before any lookup; an eligible owner needs the whistle for the menu,
 * and only an owned nearby wolf gets its tier requirements previewed; a rested companion that dies
 * is lost rather than kept resting.
 */
package dev.braritec.rpg.companion.bond;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.companion.CompanionItems;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Exercises BondService both through the /companero command and through direct calls that return 0
 * or 1. The direct calls use players built with random profiles that are never added to the level.
 */
class BondServiceTest {

    @Test
    void companeroRefusesIneligibleOwnersAndBadIds() {
        TestServer.host().player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(TestServer.run("/companero").contains("chat: Usa el silbato en Survival, fuera del lobby y las arenas."));
        assertTrue(TestServer.run("/companero elegir no-es-uuid").contains("chat: Identificador de compañero inválido."));
        assertTrue(TestServer.run("/companero sellar 12").contains("chat: Identificador de compañero inválido."));
    }

    @Test
    void whistleOwnersSeeRequirementsOfTheirOwnWolf() {
        var server = TestServer.host().server();
        ServerPlayer owner = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Domadora"), ClientInformation.createDefault());
        owner.setPos(1550, 70, 1550);
        // The owner's chunk is loaded, as a player's surroundings are.
        server.overworld().getChunkAt(owner.blockPosition());
        assertEquals(0, BondService.menu(owner));
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CompanionItems.WHISTLE));
        assertEquals(1, BondService.menu(owner));
        Wolf wolf = new Wolf(EntityTypes.WOLF, owner.level());
        wolf.setPos(1551, 70, 1550);
        assertEquals(0, BondService.preview(owner, wolf));
        wolf.tame(owner);
        assertEquals(1, BondRules.tier(wolf));
        assertEquals(1, BondService.preview(owner, wolf));
        // At x 1570 the wolf is 20 blocks from the owner at 1550. That is out of reach, while 1
        // block was in reach.
        wolf.setPos(1570, 70, 1550);
        assertEquals(0, BondService.preview(owner, wolf));
    }

    @Test
    void restedCompanionThatDiesIsLost() {
        var server = TestServer.host().server();
        ServerPlayer owner = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Cuidadora"), ClientInformation.createDefault());
        owner.setPos(1580, 70, 1550);
        server.overworld().getChunkAt(owner.blockPosition());
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CompanionItems.WHISTLE));
        Wolf wolf = new Wolf(EntityTypes.WOLF, owner.level());
        wolf.setPos(1581, 70, 1550);
        wolf.tame(owner);
        server.overworld().addFreshEntity(wolf);
        try {
            assertEquals(1, BondService.choose(owner, wolf.getUUID()));
            assertEquals(1, BondService.rest(owner));
            // 1000 generic damage is far above a wolf's health, so this one hit kills it.
            wolf.hurtServer(server.overworld(), wolf.damageSources().generic(), 1000.0F);
            assertEquals("LOST", BondService.record(wolf.getUUID()).state);
        } finally {
            wolf.discard();
        }
    }
}
