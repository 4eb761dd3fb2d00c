/*
 * Checks forest creatures and bestiary constructs through their own entry points: an effigy places
 * an owned construct only on a sturdy floor and is used up, the construct answers only its
 * creator, parrotfish take seagrass, and a slain mimic drops iron and an emerald.
 */
package dev.braritec.rpg.creature;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.creature.bestiary.BestiaryConstruct;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreatureInteractionTest {
    /**
     * The helper looks up a braritec_rpg entity type, creates it as MOB_SUMMONED, centres it on
     * the block's x and z and adds it to the overworld. The cast assumes the type creates a Mob.
     */
    private static Mob spawn(String id, BlockPos pos) {
        ServerLevel level = TestServer.host().server().overworld();
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", id));
        Mob mob = (Mob) type.create(level, EntitySpawnReason.MOB_SUMMONED);
        mob.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(mob);
        return mob;
    }

    /**
     * The helper calls the held item's useOn directly, with a hit on the top face of floor, so the
     * result comes from the effigy item itself.
     */
    private static InteractionResult useEffigy(ServerPlayer player, BlockPos floor) {
        return player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
    }

    @Test
    void effigyPlacesOwnedConstructOnlyOnSturdyFloor() {
        ServerPlayer player = TestServer.host().player();
        player.teleportTo(1710.5, 70, 1710.5);
        // The stone floor is two blocks east of the player and one block below the player's feet.
        BlockPos floor = new BlockPos(1712, 69, 1710);
        player.level().setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(
                Identifier.fromNamespaceAndPath("braritec_rpg", "legends_plank_golem_effigy")), 2));
        // Three blocks further east, where the test places no stone, the effigy fails. The
        // following tick output contains troop_space.
        assertEquals(InteractionResult.FAIL, useEffigy(player, floor.offset(3, 0, 0)));
        assertTrue(TestServer.run("tick 1").contains("troop_space"));
        // On the stone the effigy succeeds and uses up one of the two effigies.
        assertEquals(InteractionResult.SUCCESS, useEffigy(player, floor));
        assertEquals(1, player.getMainHandItem().getCount());
        // The search box is the floor block grown by 2 in every direction, and exactly one
        // construct is expected in it.
        List<BestiaryConstruct> constructs = player.level().getEntitiesOfClass(BestiaryConstruct.class, new AABB(floor).inflate(2));
        assertEquals(1, constructs.size());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BRUSH));
        // The creator, holding a brush, gets SUCCESS, and the following tick output shows the
        // troop status line.
        assertEquals(InteractionResult.SUCCESS, constructs.get(0).interact(player, InteractionHand.MAIN_HAND));
        assertTrue(TestServer.run("tick 1").contains("Tropa: 3 / 24 · Cargas: 0 / 9"));
        // The stranger has a random UUID, so it can never be the construct's creator.
        ServerPlayer stranger = new ServerPlayer(TestServer.host().server(), player.level(),
                new GameProfile(UUID.randomUUID(), "Ajeno"), ClientInformation.createDefault());
        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BRUSH));
        // The stranger holds the same brush as the creator but is refused with FAIL.
        assertEquals(InteractionResult.FAIL, constructs.get(0).interact(stranger, InteractionHand.MAIN_HAND));
        constructs.forEach(BestiaryConstruct::discard);
        player.getInventory().clearContent();
    }

    @Test
    void parrotfishTakesSeagrassAndSlainMimicDropsIronAndEmerald() {
        ServerPlayer player = TestServer.host().player();
        player.teleportTo(1740.5, 70, 1710.5);
        // The parrotfish is spawned one block east of the player.
        Mob fish = spawn("parrotfish", new BlockPos(1741, 70, 1710));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SEAGRASS, 2));
        // Feeding seagrass succeeds and takes one from the stack of two.
        assertEquals(InteractionResult.SUCCESS, fish.interact(player, InteractionHand.MAIN_HAND));
        assertEquals(1, player.getMainHandItem().getCount());
        fish.discard();
        ServerLevel level = player.level();
        Mob mimic = spawn("mimic", new BlockPos(1745, 70, 1710));
        // 1000 damage from a player attack kills the mimic in one hit, so its drops fall as item
        // entities.
        mimic.hurtServer(level, level.damageSources().playerAttack(player), 1000F);
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(mimic.blockPosition()).inflate(3));
        // Counts are summed over all matching item entities because a drop may be split across
        // several stacks.
        assertEquals(2, drops.stream().filter(d -> d.getItem().is(Items.IRON_INGOT)).mapToInt(d -> d.getItem().getCount()).sum());
        assertEquals(1, drops.stream().filter(d -> d.getItem().is(Items.EMERALD)).mapToInt(d -> d.getItem().getCount()).sum());
        drops.forEach(ItemEntity::discard);
        player.getInventory().clearContent();
    }
}
