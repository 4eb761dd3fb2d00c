/*
 * Checks the code-lock modules and flint-and-steel sieges registered on block use: the owner fits
 * a module on the claim beacon before any door and can then set a code, a stranger's flint and
 * steel wears down a claimed wooden block and alerts the owner once, and the owner's sneak-use
 * with ingots repairs beacon damage; plus the siege alert, code and claim-area rules these rest on.
 */
package dev.braritec.rpg.territory;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static dev.braritec.rpg.territory.SiegeAlertPolicy.Level.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every test here shares the one host player from TestServer. Each world test claims a beacon at
 * its own x and z, and clears the inventory it filled before it returns.
 */
class TerritorySiegeAndLockTest {
    /**
     * Builds a level-one beacon three blocks in front of the host player's eyes. It claims the
     * beacon with an emerald in hand and returns its position. It fails the calling test at once
     * if the claim command does not report claim.claimed.
     */
    private static BlockPos claimedBeacon(double x, double z) {
        ServerPlayer owner = TestServer.host().player();
        owner.teleportTo(x + 0.5, 70, z + 0.5);
        owner.setYRot(0);
        owner.setXRot(0);
        // Yaw 0 and pitch 0 face straight along +z, so offset(0, 0, 3) lies three blocks ahead at
        // eye height, on the line the owner faces after the rotation above.
        BlockPos beacon = BlockPos.containing(owner.getEyePosition()).offset(0, 0, 3);
        // A 3x3 layer of iron blocks one below the beacon is the pyramid base the beacon stands
        // on.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            owner.level().setBlock(beacon.offset(dx, -1, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        owner.level().setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
        TestServer.run("tick 1");
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        assertTrue(TestServer.run("/faro reclamar").contains("claim.claimed"));
        return beacon;
    }

    /**
     * Fires the Fabric UseBlockCallback listeners directly, with a hit on the top face at the
     * block's centre. It returns their combined result, so vanilla block interaction plays no part
     * in the outcome.
     */
    private static InteractionResult use(ServerPlayer player, BlockPos pos) {
        return UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void moduleGoesOnTheClaimBeaconBeforeDoorsAndEnablesCodes() {
        BlockPos beacon = claimedBeacon(1620, 1620);
        ServerPlayer owner = TestServer.host().player();
        BlockPos door = beacon.offset(3, 0, 0);
        owner.level().setBlock(door, Blocks.OAK_DOOR.defaultBlockState(), Block.UPDATE_ALL);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CodeLockItems.CODE_LOCK_MODULE, 2));
        // The module is refused on a door while the claim beacon has none yet. Each message key is
        // read from the output of the tick command that follows the use.
        assertEquals(InteractionResult.FAIL, use(owner, door));
        assertTrue(TestServer.run("tick 1").contains("code_lock.braritec_rpg.install.beacon_first"));
        assertEquals(InteractionResult.SUCCESS, use(owner, beacon));
        assertTrue(TestServer.run("tick 1").contains("code_lock.braritec_rpg.install.beacon_success"));
        // The stack of 2 falls to 1, so a successful install consumes exactly one module.
        assertEquals(1, owner.getMainHandItem().getCount());
        // Installing a second module on a beacon that already has one fails with the already key.
        assertEquals(InteractionResult.FAIL, use(owner, beacon));
        assertTrue(TestServer.run("tick 1").contains("code_lock.braritec_rpg.install.already"));
        // Once the beacon has its module, setting a code must not report module_required. The
        // command output is passed as the assertion message.
        String code = TestServer.run("/faro codigo establecer 1234");
        assertFalse(code.contains("module_required"), code);
        // Clears the leftover module so it does not follow the shared host player into later
        // tests.
        owner.getInventory().clearContent();
    }

    @Test
    void strangersFlintAndSteelWearsClaimedWoodAndAlertsOwner() {
        // Binds the oak planks holder to the braritec_rpg:siege_flint_targets tag at runtime, so
        // planks count as a flint siege target without loading tag data.
        TagKey<Block> flint = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("braritec_rpg", "siege_flint_targets"));
        ((Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(Blocks.OAK_PLANKS)).bindTag(flint);
        BlockPos beacon = claimedBeacon(1680, 1620);
        ServerPlayer owner = TestServer.host().player();
        // The wall sits four blocks east of the beacon, in the claimed area.
        BlockPos wall = beacon.offset(4, 0, 0);
        owner.level().setBlock(wall, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
        // The stranger is built directly with a fresh random UUID, so it can never match the claim
        // owner.
        ServerPlayer stranger = new ServerPlayer(TestServer.host().server(), owner.level(),
                new GameProfile(UUID.randomUUID(), "Asaltante"), ClientInformation.createDefault());
        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FLINT_AND_STEEL));
        // The owner, who holds no flint and steel, gets PASS, and the use is left to other
        // handlers.
        assertEquals(InteractionResult.PASS, use(owner, wall));
        assertEquals(InteractionResult.SUCCESS, use(stranger, wall));
        // The check stops after the second argument, so the values that follow are not asserted.
        assertTrue(TestServer.run("tick 1").contains("siege.braritec_rpg.started[Asaltante, flint_and_steel,"));
        assertEquals(InteractionResult.SUCCESS, use(stranger, wall));
        // A second hit still succeeds but raises no new started alert. This matches transition(1,
        // 2, 12, false) giving NONE below.
        assertFalse(TestServer.run("tick 1").contains("siege.braritec_rpg.started"));
        owner.getInventory().clearContent();
    }

    @Test
    void ownerSneakRepairsBeaconDamageWithIngots() throws Exception {
        BlockPos beacon = claimedBeacon(1620, 1680);
        ServerPlayer owner = TestServer.host().player();
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 3));
        // Without sneaking, the listener passes on a beacon use even with ingots in hand.
        TestServer.sneak(owner, false);
        assertEquals(InteractionResult.PASS, use(owner, beacon));
        TestServer.sneak(owner, true);
        try {
            assertEquals(InteractionResult.SUCCESS, use(owner, beacon));
            // With no damage recorded, a sneak-use still succeeds and reports no_damage.
            assertTrue(TestServer.run("tick 1").contains("siege_repair.braritec_rpg.no_damage"));
            // Records damage on this beacon against a random attacker's UUID, timestamped now, so
            // the repairs below have something to fix.
            SiegeDamageState.get(owner.level().getServer()).apply(BeaconClaimService.dimension(owner.level()), beacon,
                    "minecraft:beacon", 3, 50, System.currentTimeMillis(), UUID.randomUUID());
            use(owner, beacon);
            assertTrue(TestServer.run("tick 1").contains("siege_repair.braritec_rpg.partial[1, 0.5]"));
            use(owner, beacon);
            assertTrue(TestServer.run("tick 1").contains("siege_repair.braritec_rpg.complete[0.5]"));
            // Over the three sneak-uses the ingot stack drops from 3 to 1.
            assertEquals(1, owner.getMainHandItem().getCount());
        } finally {
            TestServer.sneak(owner, false);
            owner.getInventory().clearContent();
        }
    }

    @Test
    void siegeAlertsReportTheMostSevereNewStage() {
        // The first hit, from 0 to 1 of 12, reports STARTED.
        assertEquals(STARTED, SiegeAlertPolicy.transition(0, 1, 12, false));
        // Going from 1 to 2 crosses no new stage, which gives NONE and no repeat alert.
        assertEquals(NONE, SiegeAlertPolicy.transition(1, 2, 12, false));
        assertEquals(ESCALATED, SiegeAlertPolicy.transition(5, 6, 12, false));
        // A jump from 0 to 10 passes several stages but reports only CRITICAL, the most severe one
        // crossed.
        assertEquals(CRITICAL, SiegeAlertPolicy.transition(0, 10, 12, false));
        // The breach flag gives BREACHED even when the count does not change.
        assertEquals(BREACHED, SiegeAlertPolicy.transition(11, 11, 12, true));
        // A limit of 0 with no progress yields NONE.
        assertEquals(NONE, SiegeAlertPolicy.transition(0, 0, 0, false));
    }

    @Test
    void codesAreFourAsciiDigitsHashedPerClaim() {
        // Leading zeros are kept, so 0042 is a valid code.
        assertTrue(BeaconCodeRules.validCode("0042"));
        assertFalse(BeaconCodeRules.validCode("123"));
        assertFalse(BeaconCodeRules.validCode("12a4"));
        // Non-ASCII digit characters are refused, so a check based on Character.isDigit, which
        // accepts them, would not meet this rule.
        assertFalse(BeaconCodeRules.validCode("١٢٣٤"));
        UUID claim = UUID.randomUUID();
        assertEquals(BeaconCodeRules.hash(claim, "1234"), BeaconCodeRules.hash(claim, "1234"));
        // The claim UUID takes part in the hash, so one code gives different hashes on different
        // claims.
        assertNotEquals(BeaconCodeRules.hash(claim, "1234"), BeaconCodeRules.hash(UUID.randomUUID(), "1234"));
        // hash throws on a code that fails validation and does not hash it.
        assertThrows(IllegalArgumentException.class, () -> BeaconCodeRules.hash(claim, "12345"));
    }

    @Test
    void claimAreaFollowsBeaconLevelsAndNetherite() {
        // With netherite, level 0 already gives 32, and level 4 gives 256. Level 7 without
        // netherite gives only 96.
        assertEquals(32, BeaconProtectionAreaRules.areaSize(0, true));
        assertEquals(96, BeaconProtectionAreaRules.areaSize(7, false));
        assertEquals(256, BeaconProtectionAreaRules.areaSize(4, true));
        // A 48-block side gives a positive radius of 23, one less than half of 48. negativeRadius
        // throws IllegalArgumentException for 50.
        assertEquals(23, BeaconProtectionAreaRules.positiveRadius(48));
        assertThrows(IllegalArgumentException.class, () -> BeaconProtectionAreaRules.negativeRadius(50));
    }
}
