/*
 * Decides how a server explosion treats beacon-claimed territory. protect hands block filtering to
 * the fortification rules, and snapshot builds a StructuralBlast.Snapshot. That snapshot holds the
 * positions shielded from vanilla destruction and the siege targets, each with a callback that
 * adds half-units through SiegeDamageState. The blamed player is traced through owner chains or,
 * for creepers and sulfur cubes, through ignition records kept by SiegeIgnitionAttribution. A
 * target's callback re-checks its block, applies damage, records session impacts and visuals, and
 * returns a destruction action only when the structure breaks.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.demolition.StructuralBlast;
import dev.braritec.rpg.demolition.TntCatalog;
import dev.braritec.rpg.fortification.FortificationExplosion;
import dev.braritec.rpg.fortification.FortificationRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.cubemob.SulfurCube;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SiegeExplosionService {
    private SiegeExplosionService() {
    }

    /**
     * All filtering is delegated to FortificationExplosion.filter; no territory or claim checks
     * happen here.
     */
    public static List<BlockPos> protect(ServerExplosion explosion, List<BlockPos> positions) {
        return FortificationExplosion.filter(explosion, positions);
    }

    /**
     * The attacker, time, dimension and eventId are captured once and reused by every target
     * callback, so all damage from this blast shares one timestamp and one event id.
     */
    public static StructuralBlast.Snapshot snapshot(
            ServerExplosion explosion,
            List<BlockPos> positions
    ) {
        ServerLevel level = explosion.level();
        Entity direct = explosion.getDirectSourceEntity();
        ServerPlayer attacker = responsiblePlayer(explosion, direct);
        // A null actor makes unauthorizedClaims return every claim and eligibleAttacker return
        // false, so claimed structures are shielded but never damaged by an untraced blast.
        UUID actor = attacker == null ? null : attacker.getUUID();
        long now = System.currentTimeMillis();
        String dimension = level.dimension().identifier().toString();
        SiegeDamageState damage = SiegeDamageState.get(level.getServer());
        // One id per explosion, passed to every damage.apply call made by this snapshot's targets.
        UUID eventId = UUID.randomUUID();
        LinkedHashSet<BlockPos> protectedPositions = new LinkedHashSet<>();
        ArrayList<StructuralBlast.Target> targets = new ArrayList<>();

        // For TNT sources this may add a nearby beacon position, which then takes part in both
        // passes below.
        List<BlockPos> effective = withDirectTntBeaconContact(
                explosion,
                positions,
                direct,
                now
        );
        // Hit positions are grouped by their structure's canonical position, so a multi-block
        // structure becomes one target.
        Map<BlockPos, StructureImpact> structures = snapshotStructures(level, effective);

        // First pass: any loaded position where territory rules forbid explosions is shielded,
        // whether or not it belongs to a structure.
        for (BlockPos position : effective) {
            if (level.hasChunkAt(position)
                    && !TerritoryCompatibility.allows(
                            level,
                            position,
                            actor,
                            TerritoryCompatibility.Action.EXPLOSION
                    )) {
                protectedPositions.add(position);
            }
        }

        for (Map.Entry<BlockPos, StructureImpact> entry : structures.entrySet()) {
            StructureImpact impact = entry.getValue();
            SiegeStructureResolver.ResolvedStructure structure = impact.structure();
            List<BlockPos> members = structure.descriptor().members();
            List<BeaconClaim> claims = unauthorizedClaims(
                    protectedClaims(level, members),
                    actor
            );
            // Structures touching no claim that the actor lacks authority for are left to vanilla
            // explosion handling.
            if (claims.isEmpty()) {
                continue;
            }

            // Members are shielded before the eligibility checks, so a claimed structure is kept
            // from vanilla destruction even when it cannot be sieged.
            protectedPositions.addAll(members);
            BlockPos root = structure.descriptor().canonicalPos();
            BlockState state = structure.canonicalState();
            // No target is made when the structure is incomplete or has no solid canonical state,
            // the attacker is not an eligible player, the source carries no half-units, the root
            // lies in any claim beacon's foundation pyramid, or territory rules forbid explosions
            // at any member.
            if (!structure.complete()
                    || state == null
                    || state.isAir()
                    || !eligibleAttacker(claims, actor)
                    || SiegeSourcePolicy.halfUnits(direct) <= 0
                    || claims.stream().anyMatch(
                            c -> isBeaconFoundation(c.beaconPos(), root))
                    || members.stream().anyMatch(
                            p -> !TerritoryCompatibility.allows(
                                    level,
                                    p,
                                    actor,
                                    TerritoryCompatibility.Action.EXPLOSION
                            ))) {
                continue;
            }
            SiegeTierRules.Tier tier = SiegeTierRules.tier(state);
            if (tier == SiegeTierRules.Tier.UNBREAKABLE) {
                continue;
            }

            // The structural reach depends on the direct source and the explosion's own radius,
            // and can differ from the vanilla radius.
            double radius = TntCatalog.structuralRadius(
                    direct,
                    explosion.radius()
            );
            // Distance is the nearest surface distance among the structure's hit blocks that are
            // both within reach and visible from the center; with no such block it is infinite and
            // the structure is skipped.
            double distance = impact.hitPositions().stream()
                    .filter(p -> FortificationExplosion.surfaceDistance(
                            level,
                            explosion.center(),
                            p
                    ) <= radius
                    && FortificationExplosion.visible(
                            level,
                            explosion.center(),
                            p,
                            direct
                    ))
                    .mapToDouble(p -> FortificationExplosion.surfaceDistance(
                            level,
                            explosion.center(),
                            p
                    ))
                    .min()
                    .orElse(Double.POSITIVE_INFINITY);
            if (!Double.isFinite(distance)) {
                continue;
            }

            String blockId = BuiltInRegistries.BLOCK.getKey(
                    state.getBlock()
            ).toString();
            // The target carries the root, its distance, a door or trapdoor flag, a constant true
            // flag, and the damage callback.
            targets.add(new StructuralBlast.Target(
                    root,
                    distance,
                    state.getBlock() instanceof DoorBlock
                            || state.getBlock() instanceof TrapDoorBlock,
                    true,
                    units -> {
                        // The block may have changed between snapshot and callback; if the root no
                        // longer holds the captured state, nothing is applied and no action is
                        // returned.
                        if (!level.getBlockState(root).equals(state)) {
                            return null;
                        }
                        SiegeDamageState.DamageView before = damage.view(
                                dimension,
                                root,
                                blockId,
                                now
                        );
                        // TNT and TNT minecarts use the units StructuralBlast passes in; every
                        // other source applies its fixed half-units from SiegeSourcePolicy.
                        SiegeDamageState.Impact result = damage.apply(
                                dimension,
                                root,
                                blockId,
                                !(direct instanceof PrimedTnt) && !(direct instanceof MinecartTNT)
                                        ? SiegeSourcePolicy.halfUnits(direct)
                                        : units,
                                tier.requiredHalfUnits(),
                                now,
                                eventId
                        );
                        // Only accepted impacts are recorded, once per unauthorized claim, and
                        // shown; a destroyed structure publishes 0 to reset its visual damage.
                        if (result.accepted()) {
                            for (BeaconClaim claim : claims) {
                                SiegeSessionService.recordAcceptedImpact(
                                        level,
                                        claim,
                                        attacker,
                                        root,
                                        now,
                                        before.accumulatedHalfUnits(),
                                        result.accumulatedHalfUnits(),
                                        tier.requiredHalfUnits(),
                                        result.destroyed(),
                                        SiegeSourcePolicy.classify(direct).id()
                                );
                            }
                            SiegeDamageVisualService.publish(
                                    level,
                                    dimension,
                                    root,
                                    result.destroyed()
                                            ? 0
                                            : result.accumulatedHalfUnits(),
                                    tier.requiredHalfUnits()
                            );
                        }
                        // Destruction is returned as a deferred action for the caller to run
                        // rather than performed inside the callback.
                        return result.destroyed()
                                ? () -> destroyStructure(
                                        level,
                                        structure,
                                        direct
                                )
                                : null;
                    }
            ));
        }
        return new StructuralBlast.Snapshot(protectedPositions, targets);
    }

    /**
     * Only primed TNT and TNT minecarts qualify; a beacon of an active claim in this dimension,
     * loaded and still a beacon, is added when the blast center touches it, with duplicates
     * dropped and order kept.
     */
    private static List<BlockPos> withDirectTntBeaconContact(
            ServerExplosion explosion,
            List<BlockPos> positions,
            Entity direct,
            long now
    ) {
        if (!(direct instanceof PrimedTnt) && !(direct instanceof MinecartTNT)) {
            return positions;
        }

        ServerLevel level = explosion.level();
        String dimension = level.dimension().identifier().toString();
        LinkedHashSet<BlockPos> effective = new LinkedHashSet<>(positions);
        for (BeaconClaim claim : BeaconClaimState.get(level.getServer()).claims()) {
            BlockPos beacon = claim.beaconPos();
            if (!claim.activeAt(now)
                    || !claim.dimensionId().equals(dimension)
                    || !level.isLoaded(beacon)
                    || !level.getBlockState(beacon).is(Blocks.BEACON)) {
                continue;
            }
            if (isDirectTntContact(explosion.center(), beacon)) {
                effective.add(beacon);
            }
        }
        return List.copyOf(effective);
    }

    static boolean isDirectTntContact(Vec3 center, BlockPos beacon) {
        // 2.25 is 1.5 squared, so the center must lie within 1.5 blocks of the beacon's center; an
        // offset of (1, 1, 0) gives 2.0 and counts, while (1.5, 0.5, 0) gives 2.5 and does not.
        return center.distanceToSqr(Vec3.atCenterOf(beacon)) <= 2.25D;
    }

    /**
     * Matches the pyramid under a beacon: layer n below (1 to 4) covers a square reaching n blocks
     * each way; a beacon at y=70 and a candidate at y=68 is layer 2, so it counts within 2 blocks
     * in x and z.
     */
    static boolean isBeaconFoundation(BlockPos beacon, BlockPos candidate) {
        int layer = beacon.getY() - candidate.getY();
        return layer >= 1
                && layer <= 4
                && Math.abs(candidate.getX() - beacon.getX()) <= layer
                && Math.abs(candidate.getZ() - beacon.getZ()) <= layer;
    }

    /**
     * Keeps the input order, drops every protected position and returns an unmodifiable list.
     */
    static List<BlockPos> filterVanillaPositions(
            List<BlockPos> positions,
            Set<BlockPos> protectedPositions
    ) {
        List<BlockPos> vanilla = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            if (!protectedPositions.contains(pos)) {
                vanilla.add(pos);
            }
        }
        return List.copyOf(vanilla);
    }

    /**
     * Unloaded positions and blocks under fortification rules are skipped; the first structure
     * resolved for a canonical position is kept and later hits only add positions to it.
     */
    private static Map<BlockPos, StructureImpact> snapshotStructures(
            ServerLevel level,
            List<BlockPos> positions
    ) {
        Map<BlockPos, StructureImpact> structures = new LinkedHashMap<>();
        for (BlockPos pos : positions) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (FortificationRules.applies(state)) {
                continue;
            }
            SiegeStructureResolver.ResolvedStructure structure =
                    SiegeStructureResolver.resolve(level, pos, state);
            StructureImpact impact = structures.computeIfAbsent(
                    structure.descriptor().canonicalPos(),
                    ignored -> new StructureImpact(
                            structure,
                            new LinkedHashSet<>()
                    )
            );
            // Stored as immutable so later changes to a mutable position cannot corrupt the set.
            impact.hitPositions().add(pos.immutable());
        }
        return structures;
    }

    /**
     * Collects the active claim covering each member, deduplicated by claim id in first-seen
     * order.
     */
    static List<BeaconClaim> protectedClaims(
            ServerLevel level,
            List<BlockPos> members
    ) {
        Map<UUID, BeaconClaim> claims = new LinkedHashMap<>();
        for (BlockPos member : members) {
            BeaconClaim claim = BeaconClaimService.activeClaim(level, member);
            if (claim != null) {
                claims.putIfAbsent(claim.claimId(), claim);
            }
        }
        return List.copyOf(claims.values());
    }

    /**
     * With no attacker id every claim counts as unauthorized; otherwise only claims not
     * authorizing the attacker remain.
     */
    static List<BeaconClaim> unauthorizedClaims(
            List<BeaconClaim> claims,
            UUID attackerId
    ) {
        if (attackerId == null) {
            return List.copyOf(claims);
        }
        return claims.stream()
                .filter(claim -> !claim.isAuthorized(attackerId))
                .toList();
    }

    /**
     * True only for a known player facing at least one claim, none of which authorizes them.
     */
    static boolean eligibleAttacker(
            List<BeaconClaim> claims,
            UUID attackerId
    ) {
        return attackerId != null
                && !claims.isEmpty()
                && claims.stream().noneMatch(
                        claim -> claim.isAuthorized(attackerId)
                );
    }

    /**
     * The canonical position is destroyed first, then the other members; each is broken with drops
     * only if loaded and still holding the descriptor's block, so already-replaced blocks survive.
     */
    static void destroyStructure(
            ServerLevel level,
            SiegeStructureResolver.ResolvedStructure structure,
            Entity direct
    ) {
        List<BlockPos> destructionOrder = new ArrayList<>(
                structure.descriptor().members().size()
        );
        destructionOrder.add(structure.descriptor().canonicalPos());
        for (BlockPos member : structure.descriptor().members()) {
            if (!member.equals(structure.descriptor().canonicalPos())) {
                destructionOrder.add(member);
            }
        }
        for (BlockPos member : destructionOrder) {
            if (!level.isLoaded(member)) {
                continue;
            }
            BlockState current = level.getBlockState(member);
            if (!current.isAir()
                    && current.getBlock() == structure.descriptor().block()) {
                level.destroyBlock(member, true, direct, 512);
            }
        }
    }

    /**
     * Blame is tried in order: the damage source's entity chain, the direct entity's chain, then
     * for creepers and sulfur cubes the recorded igniter.
     */
    static ServerPlayer responsiblePlayer(
            ServerExplosion explosion,
            Entity direct
    ) {
        ServerPlayer player = responsiblePlayer(
                explosion.getDamageSource().getEntity()
        );
        if (player != null) {
            return player;
        }
        player = responsiblePlayer(direct);
        if (player != null) {
            return player;
        }
        if (direct instanceof Creeper || direct instanceof SulfurCube) {
            UUID igniter = SiegeIgnitionAttribution.resolve(
                    direct.getUUID(),
                    System.currentTimeMillis()
            );
            // The recorded igniter is returned only if that player is online; otherwise the blast
            // has no responsible player.
            return igniter == null
                    ? null
                    : explosion.level().getServer().getPlayerList().getPlayer(
                            igniter
                    );
        }
        return null;
    }

    /**
     * Null input is ignored; the source entity's chain is tried before the direct entity's, and a
     * match is stored for later lookup by responsiblePlayer.
     */
    public static void recordSulfurCubeIgnition(
            SulfurCube cube,
            DamageSource source,
            long nowMillis
    ) {
        if (cube == null || source == null) {
            return;
        }
        ServerPlayer player = responsiblePlayer(source.getEntity());
        if (player == null) {
            player = responsiblePlayer(source.getDirectEntity());
        }
        if (player != null) {
            SiegeIgnitionAttribution.record(
                    cube.getUUID(),
                    player.getUUID(),
                    nowMillis
            );
        }
    }

    /**
     * Follows owner links for at most 8 hops, preferring a PrimedTnt owner, then an ownable root
     * owner, then a traceable owner; the identity set stops cycles and a self-link ends the walk.
     */
    private static ServerPlayer responsiblePlayer(Entity origin) {
        Set<Entity> visited = Collections.newSetFromMap(
                new IdentityHashMap<>()
        );
        Entity current = origin;
        int depth = 0;
        while (current != null && depth < 8 && visited.add(current)) {
            if (current instanceof ServerPlayer player) {
                return player;
            }
            Entity next = null;
            if (current instanceof PrimedTnt tnt) {
                next = tnt.getOwner();
            }
            if ((next == null || next == current)
                    && current instanceof OwnableEntity ownable) {
                next = ownable.getRootOwner();
            }
            if ((next == null || next == current)
                    && current instanceof TraceableEntity traceable) {
                next = traceable.getOwner();
            }
            if (next == current) {
                break;
            }
            current = next;
            depth++;
        }
        return null;
    }

    /**
     * Pairs a resolved structure with the set of its blocks this explosion reached.
     */
    private record StructureImpact(
            SiegeStructureResolver.ResolvedStructure structure,
            Set<BlockPos> hitPositions
    ) {
    }

}
