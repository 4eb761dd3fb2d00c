/*
 * Gates every catapult interaction in layers: view checks the player and the device, access adds
 * transfer and economy-lock limits, and operate adds artifact context and management rights.
 * Queued shots are checked again through operator, while support and area decide which players and
 * blocks a shot may reach.
 */
package dev.braritec.rpg.industry.siege.catapult;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.siege.SiegePlatform;
import dev.braritec.rpg.industry.turret.TurretInventoryJournal;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.permissions.BaseRoles;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.team.RpgTeamState;
import dev.braritec.rpg.tutorial.TutorialService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Shared validity, management and area checks for support catapults. */
public final class CatapultAuthority {
    public static boolean view(ServerPlayer player, ElectricBlockEntity owner) {
        // The player-list lookup must return this same instance, so a stale object left over from
        // a reconnect fails. An economy-locked player may still view a device only when the turret
        // journal ties that device to them.
        return player != null && player.isAlive() && !player.isSpectator() && player.connection != null && player.connection.isAcceptingMessages() && !player.hasDisconnected() && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player && !AccountRuntime.blocked(player) && !AdventureGames.borrowed(player) && !TutorialService.borrowed(player) && (!EconomyJournal.locked(player) || TurretInventoryJournal.owns(player, owner)) && owner.kind().equals("support_catapult") && owner.viewValid(player);
    }
    /**
     * Unlike view, any economy lock refuses access, with no journal exception.
     */
    public static boolean access(ServerPlayer player, ElectricBlockEntity owner) { return view(player, owner) && !owner.transferring() && !EconomyJournal.locked(player); }

    private static boolean management(ServerPlayer player, ElectricBlockEntity owner) {
        ElectricNode node = owner.node();
        BasePlatform.View stake = BasePlatform.at(player.level(), owner.getBlockPos(), false);
        // Management belongs to the node owner, or to a player whose mask passes BaseRoles.has
        // with 4 in a base stake owned by the node's owner.
        return node.owner.equals(player.getUUID()) || (stake != null && stake.owner().equals(node.owner) && BaseRoles.has(stake.mask(player.getUUID()), 4));
    }
    public static boolean operate(ServerPlayer player, ElectricBlockEntity owner) { return access(player, owner) && ArtifactRuntime.context(player) && management(player, owner); }

    public static ServerPlayer operator(ServerLevel level, CatapultShot shot) {
        ServerPlayer live = level.getServer().getPlayerList().getPlayer(shot.operator());
        // Checks a stored shot again when it fires. The operator must still be online in this
        // level, the origin chunk must be loaded, and the block at the origin must be the same
        // device with the same owner, or the result is null. This check uses view rather than
        // access, so an ongoing transfer does not stop it.
        return live != null && live.level() == level && level.hasChunkAt(shot.origin()) && level.getBlockEntity(shot.origin()) instanceof ElectricBlockEntity owner && owner.node() != null && owner.electricId().equals(shot.device()) && owner.node().owner.equals(shot.owner()) && view(live, owner) && ArtifactRuntime.context(live) && management(live, owner) ? live : null;
    }

    public static boolean area(ServerPlayer player, BlockPos target) {
        return CreatureAccess.allows(player.level(), target, player.getUUID()) || SiegePlatform.active(player, target);
    }
    public static boolean support(ServerPlayer operator, ServerPlayer target) {
        // A target qualifies when it is the operator, an artifact ally or a team ally, and stands
        // where the operator may act.
        return target.level() == operator.level() && target.isAlive() && !target.isSpectator() && !AccountRuntime.blocked(target) && ArtifactRuntime.context(target) && (target == operator || ArtifactRuntime.allied(operator, target) || RpgTeamState.get(operator.level().getServer()).allied(operator.getUUID(), target.getUUID())) && area(operator, target.blockPosition());
    }

    private CatapultAuthority() {
    }
}
