/*
 * Checks companion orders given with a click: the whistle cycles an owned pet's order (sitting it
 * on STAY) and, sneaking, sets its home; a sneaking stick click advances the mode; rotten flesh
 * fills a wolf's breeding reserve up to 4; a stranger's pet ignores all of it.
 */
package dev.braritec.rpg.companion;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every test here puts its pets on the same block near 1410, 70, 3410, so the reset after each
 * test can find and discard them all with one box query. The host player is shared by all tests,
 * so its sneak state and main hand are put back after each one.
 */
class CompanionServiceTest {

    /**
     * Sneaking is set twice: once on the player, and again as the flag inside the interact packet,
     * so the two agree. The click goes through the connection's handleInteract, which is the same
     * server path a real click takes. The caller's stack object is put into the hand, so anything
     * the click uses up shows on that stack; the flesh test reads its count this way.
     */
    private static void use(TamableAnimal pet, ItemStack held, boolean sneaking) {
        var player = TestServer.host().player();
        TestServer.sneak(TestServer.host().player(), sneaking);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.connection.handleInteract(ServerboundInteractPacket.createInteractionPacket(pet, sneaking, InteractionHand.MAIN_HAND, pet.position()));
    }

    /**
     * Places the pet at a block centre, so reset's one-block box (1410 to 1411 on x) contains it.
     * It attaches CompanionData generated for the given owner before the pet is added to the
     * level, so the pet enters the world already carrying that owner.
     */
    private static <T extends TamableAnimal> T pet(T pet, UUID owner) {
        pet.setPos(1410.5, 70, 3410.5);
        pet.setAttached(CompanionAttachments.DATA, CompanionData.generated(owner, pet.getUUID()));
        pet.level().addFreshEntity(pet);
        return pet;
    }

    /**
     * The one-block AABB of 1410, 70, 3410 covers every pet that pet() placed at 1410.5, 70,
     * 3410.5.
     */
    @AfterEach
    void reset() {
        var player = TestServer.host().player();
        TestServer.sneak(TestServer.host().player(), false);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.level().getEntitiesOfClass(TamableAnimal.class, new AABB(new BlockPos(1410, 70, 3410))).forEach(TamableAnimal::discard);
        TestServer.run("tick 0");
    }

    /**
     * Traces the whistle's cycle from the generated start mode: DEFENDER becomes PASSIVE, then
     * STAY. The stranger test shows that a generated record starts in DEFENDER.
     */
    @Test
    void whistleCyclesOrdersAndSetsHome() {
        var player = TestServer.host().player();
        Wolf wolf = pet(new Wolf(EntityTypes.WOLF, player.level()), player.getUUID());
        ItemStack whistle = new ItemStack(CompanionItems.WHISTLE);
        use(wolf, whistle, false);
        assertEquals(CompanionMode.PASSIVE, wolf.getAttached(CompanionAttachments.DATA).mode());
        assertTrue(TestServer.run("tick 0").contains("companion.braritec_rpg.order_changed"));
        use(wolf, whistle, false);
        // STAY is also reflected in the vanilla sit flag, which the next line checks.
        assertEquals(CompanionMode.STAY, wolf.getAttached(CompanionAttachments.DATA).mode());
        assertTrue(wolf.isOrderedToSit());
        // A sneaking whistle click sets the home instead of cycling the order. The home is the
        // pet's block position: 1410.5, 70, 3410.5 floors to 1410, 70, 3410.
        use(wolf, whistle, true);
        assertEquals(new BlockPos(1410, 70, 3410), wolf.getAttached(CompanionAttachments.DATA).homePosition());
        assertTrue(TestServer.run("tick 0").contains("companion.braritec_rpg.home_set"));
    }

    /**
     * A sneaking stick click on the cat moves it from DEFENDER to PASSIVE. The wolf then gets five
     * clicks from a stack of 5 rotten flesh.
     */
    @Test
    void stickAdvancesModeAndFleshFillsTheWolfReserve() {
        var player = TestServer.host().player();
        Cat cat = pet(new Cat(EntityType.Builder.<Cat>of(Cat::new, MobCategory.CREATURE).build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("cat"))), player.level()), player.getUUID());
        use(cat, new ItemStack(Items.STICK), true);
        assertEquals(CompanionMode.PASSIVE, cat.getAttached(CompanionAttachments.DATA).mode());
        assertTrue(TestServer.run("tick 0").contains("Modo del compañero: passive"));
        Wolf wolf = pet(new Wolf(EntityTypes.WOLF, player.level()), player.getUUID());
        ItemStack flesh = new ItemStack(Items.ROTTEN_FLESH, 5);
        // Each of these four clicks takes one flesh and raises the reserve by one, from 0 to 4,
        // which also puts the wolf in love.
        for (int i = 0; i < 4; i++) use(wolf, flesh, false);
        assertEquals(4, wolf.getAttached(CompanionAttachments.DATA).breedingReserve());
        assertTrue(wolf.isInLove());
        // The fifth click comes when the reserve is already full at 4/4, so no flesh is taken and
        // the stack keeps 5 − 4 = 1.
        use(wolf, flesh, false);
        assertEquals(1, flesh.getCount());
        assertTrue(TestServer.run("tick 0").contains("Reserva reproductiva: 4/4"));
    }

    /**
     * The wolf's record names a random owner, not the host player. Neither the whistle nor the
     * flesh has any effect, so the mode stays at the generated DEFENDER and the wolf does not
     * enter love mode.
     */
    @Test
    void strangersPetsIgnoreOrders() {
        var player = TestServer.host().player();
        Wolf wolf = pet(new Wolf(EntityTypes.WOLF, player.level()), UUID.randomUUID());
        use(wolf, new ItemStack(CompanionItems.WHISTLE), false);
        use(wolf, new ItemStack(Items.ROTTEN_FLESH), false);
        assertEquals(CompanionMode.DEFENDER, wolf.getAttached(CompanionAttachments.DATA).mode());
        assertFalse(wolf.isInLove());
    }
}
