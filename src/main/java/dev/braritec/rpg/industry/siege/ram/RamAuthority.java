/*
 * Decides, through stacked static checks, what a server player may do with a block of kind
 * "siege_ram", and whether a player may use an arcane gate structure. The view check covers
 * session liveness and lockouts. The manage and access checks build on view. mayOperate widens
 * manage to a nearby ally of the ram's owner. operator adds posture, empty hands, station
 * position, line of sight and sturdy footing on top of mayOperate. gate stands apart: it walks
 * every member position of a fortification and applies the claim, siege and raid rules to each
 * one.
 */
package dev.braritec.rpg.industry.siege.ram;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.fortification.ArcaneGateBlock;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.fortification.FortificationStructure;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.city.CityRaidRules;
import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.siege.SiegePlatform;
import dev.braritec.rpg.industry.turret.TurretInventoryJournal;
import dev.braritec.rpg.industry.turret.TurretPlatform;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.permissions.BaseRoles;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.team.RpgTeamState;
import dev.braritec.rpg.tutorial.TutorialService;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The centralized policy for ram viewing, management and protected actions. */
public final class RamAuthority {
    public static boolean view(ServerPlayer player, ElectricBlockEntity block) {
        // Rejects dead, spectating or disconnecting players, and any stale ServerPlayer object
        // that the player list no longer maps to this UUID. An economy-locked player still passes
        // here while TurretInventoryJournal reports that they own this block.
        if (player == null || !player.isAlive() || player.isSpectator() || player.connection == null
                || !player.connection.isAcceptingMessages()
                || player.level().getServer().getPlayerList().getPlayer(player.getUUID()) != player
                || AccountRuntime.blocked(player) || AdventureGames.borrowed(player)
                || TutorialService.borrowed(player)
                || (EconomyJournal.locked(player) && !TurretInventoryJournal.owns(player, block))) return false;
        // The kind check comes after the player checks, so every lockout applies whatever the
        // block is; viewValid then adds the block's own rule for the viewer.
        return block.kind().equals("siege_ram") && block.viewValid(player);
    }

    public static boolean manage(ServerPlayer player, ElectricBlockEntity block) {
        // Management refuses any economy lock, including one that view excused because of journal
        // ownership.
        if (!view(player, block) || EconomyJournal.locked(player)) return false;
        var node = block.node();
        if (node.owner.equals(player.getUUID())) return true;
        // A player who does not own the ram can still manage it if it stands in a claim owned by
        // the ram's owner and BaseRoles.has accepts the player's mask there for role 4.
        var claim = BasePlatform.at(player.level(), block.getBlockPos(), false);
        return claim != null && claim.owner().equals(node.owner)
                && BaseRoles.has(claim.mask(player.getUUID()), 4);
    }

    public static boolean access(ServerPlayer player, ElectricBlockEntity block) {
        // Access fails while a transfer is pending or RamRuntime reports the ram in use, so
        // inventory access does not open during either.
        return view(player, block) && !block.transferring() && !RamRuntime.using(block)
                && !EconomyJournal.locked(player);
    }

    /**
     * Owner and trusted base members always have the full right; a non-owning ally
     * may drive only a ram standing outside any claim and within roughly eight
     * blocks of its owner. The owner must still be online and in the same world.
     */
    public static boolean mayOperate(ServerPlayer player, ElectricBlockEntity block) {
        if (manage(player, block)) return true;
        // The ally path fails on any claimed ground, so inside claims only manage can grant
        // operation.
        if (!view(player, block) || EconomyJournal.locked(player)
                || BasePlatform.at(player.level(), block.getBlockPos(), false) != null) return false;
        var owner = player.level().getServer().getPlayerList().getPlayer(block.node().owner);
        // 64.0 is 8 squared, measured from the owner, not the operator, to the ram's centre.
        // Alliance counts if either vanilla team allegiance (isAlliedTo) or RpgTeamState says so.
        return owner != null && owner.level() == player.level()
                && owner.connection.isAcceptingMessages()
                && owner.distanceToSqr(Vec3.atCenterOf(block.getBlockPos())) <= 64.0
                && (owner.isAlliedTo(player)
                        || RpgTeamState.get(player.level().getServer()).allied(owner.getUUID(), player.getUUID()));
    }

    /** -1 when off-axis or outside the operator station, 0 left, 1 right. */
    public static int side(Player player, ElectricBlockEntity block) {
        var center = Vec3.atCenterOf(block.getBlockPos());
        var offset = player.position().subtract(center);
        var facing = block.getBlockState().getValue(ElectricBlock.FACING);
        // ahead is the player's offset projected onto the facing direction, and across is the
        // offset projected onto its clockwise turn, so a positive across means the ram's right.
        // Example: the ram faces north and the offset is (1.0, 0, 0.5). Then ahead = -0.5, the
        // clockwise turn is east, and across = 1.0, so the method returns 1.
        double ahead = offset.x * facing.getStepX() + offset.z * facing.getStepZ();
        var right = facing.getClockWise();
        double across = offset.x * right.getStepX() + offset.z * right.getStepZ();
        // The station is a band beside the ram: feet within 0.6 of the block's Y, from 1.6 behind
        // to 0.65 ahead, and 0.6 to 1.8 to either side. The gap below 0.6 rules out standing
        // straight in line with the ram.
        if (Math.abs(player.getY() - block.getBlockPos().getY()) > 0.6
                || ahead < -1.6 || ahead > 0.65 || Math.abs(across) < 0.6 || Math.abs(across) > 1.8) return -1;
        return across < 0 ? 0 : 1;
    }

    public static boolean operator(ServerPlayer player, ElectricBlockEntity block) {
        // Besides operation rights, the player must have no container open, must not be riding,
        // sleeping, gliding or swimming, must hold nothing in either hand, must stand in a station
        // band with a clear view, and the block under their feet must have a sturdy top face.
        return mayOperate(player, block) && ArtifactRuntime.context(player)
                && player.containerMenu == player.inventoryMenu && !player.isPassenger() && !player.isSleeping()
                && !player.isFallFlying() && !player.isSwimming() && player.getMainHandItem().isEmpty()
                && player.getOffhandItem().isEmpty() && side(player, block) >= 0 && visible(player, block)
                && player.level().getBlockState(player.blockPosition().below())
                        .isFaceSturdy(player.level(), player.blockPosition().below(), Direction.UP);
    }

    /** The line of sight from the operator's eyes to the ram must be clear. */
    private static boolean visible(ServerPlayer player, ElectricBlockEntity block) {
        // The ray uses collision shapes, ignores fluids and ends at the ram's centre. A hit on the
        // ram's own block therefore counts as visible, while any other block first in the path
        // fails.
        var hit = player.level().clip(new ClipContext(player.getEyePosition(), Vec3.atCenterOf(block.getBlockPos()),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(block.getBlockPos());
    }

    public static boolean gate(ServerPlayer player, FortificationStructure structure) {
        if (!ArtifactRuntime.context(player) || !structure.complete(player.level())
                || !(structure.state().getBlock() instanceof ArcaneGateBlock)) return false;
        for (var pos : structure.members()) {
            var claim = BasePlatform.at(player.level(), pos, false);
            // A mask of 0 means the player holds no role in that claim. Crossing there requires
            // survival mode, a siege that SiegePlatform reports active at that position, and no
            // turret protection on the player when TurretPlatform is present. Unclaimed positions
            // and positions where the player holds a role defer to FortificationHooks instead.
            if (claim != null && claim.mask(player.getUUID()) == 0) {
                if (!SurvivalCombat.survival(player) || !SiegePlatform.active(player, pos)
                        || TurretPlatform.get() != null && TurretPlatform.get().protectedPlayer(player)) return false;
            } else if (!FortificationHooks.get().use(player, pos)) return false;
            // City raid denial is checked for every member on either branch, and one failing
            // position refuses the whole gate.
            if (CityRaidRules.denied(player, pos)) return false;
        }
        return true;
    }

    private RamAuthority() {
    }
}
