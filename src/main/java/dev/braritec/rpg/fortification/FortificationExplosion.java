/*
 * Takes a server explosion's list of blocks to destroy and works out how it damages fortification
 * structures. Fortification blocks inside the structural radius are grouped into assemblies. Each
 * allowed, complete and visible assembly becomes a StructuralBlast target whose callback records
 * damage through FortificationHooks and, once the maximum is reached, returns the destruction
 * step. Every assembly member is taken out of the vanilla list, so only those callbacks remove
 * fortification blocks. PROCESSED remembers the protected positions for each explosion, so a later
 * call for the same explosion only filters; nothing happens until FortificationHooks is installed.
 */
package dev.braritec.rpg.fortification;

import dev.braritec.rpg.demolition.StructuralBlast;
import dev.braritec.rpg.demolition.TntCatalog;
import dev.braritec.rpg.settlement.colony.ColonyCommit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FortificationExplosion {
    /**
     * The indirect source wins if it is a player; otherwise up to 8 owner hops are followed
     * through primed TNT, traceable and ownable entities, and any other entity type, or running
     * out of hops, gives null.
     */
    public static ServerPlayer attacker(ServerExplosion e) {
        if (e.getIndirectSourceEntity() instanceof ServerPlayer p) return p;
        Entity n = e.getDamageSource().getEntity();
        for (int i = 0; n != null && i < 8; i++) {
            if (n instanceof ServerPlayer p) return p;
            if (n instanceof PrimedTnt t) n = t.getOwner();
            else if (n instanceof TraceableEntity t) n = t.getOwner();
            else if (n instanceof OwnableEntity o) n = o.getRootOwner();
            else return null;
        }
        return null;
    }

    /**
     * Primed TNT takes its units from TntCatalog, a TNT minecart gives 4, an end crystal 3, a
     * creeper 3 if powered else 1; any other source uses radius/2 rounded and clamped to 1 to 3,
     * so radius 4 gives 2 and radius 9 gives 3.
     */
    public static int units(ServerExplosion e) {
        Entity source = e.getDirectSourceEntity();
        if (source instanceof PrimedTnt) return TntCatalog.units(source);
        if (source instanceof MinecartTNT) return 4;
        if (source instanceof EndCrystal) return 3;
        if (source instanceof Creeper c) return c.isPowered() ? 3 : 1;
        return Math.max(1, Math.min(3, Math.round(e.radius() / 2F)));
    }

    /**
     * Weak keys let an entry go once its explosion is no longer referenced.
     */
    private static final Map<ServerExplosion, Set<BlockPos>> PROCESSED = new WeakHashMap<>();
    public static final String CHARGE_RECEIPT = "forest_structural_blast_v1";
    /**
     * Charge entities already handled; together with the CHARGE_RECEIPT tag stored on the entity,
     * this keeps one charge from being processed twice.
     */
    private static final Set<Entity> CHARGES = Collections.newSetFromMap(new WeakHashMap<>());

    public static List<BlockPos> filter(ServerExplosion e, List<BlockPos> vanilla) {
        // Only block interactions that destroy blocks are handled, and the vanilla list passes
        // through unchanged until a platform is installed.
        if ((e.getBlockInteraction() != Explosion.BlockInteraction.DESTROY
                && e.getBlockInteraction() != Explosion.BlockInteraction.DESTROY_WITH_DECAY) || !FortificationHooks.ready()) return vanilla;
        Set<BlockPos> observed = PROCESSED.get(e);
        // A repeat call for the same explosion just drops the previously protected positions from
        // the list.
        if (observed != null) return new ArrayList<>(vanilla.stream().filter(p -> !observed.contains(p)).toList());
        // A TNT or TNT minecart source is processed only once; repeats destroy nothing.
        if (e.getDirectSourceEntity() instanceof PrimedTnt || e.getDirectSourceEntity() instanceof MinecartTNT) {
            Entity charge = e.getDirectSourceEntity();
            // If the charge is already in the set, already tagged, or cannot take the tag, an
            // empty list is returned, so it destroys no blocks.
            if (!CHARGES.add(charge) || charge.entityTags().contains(CHARGE_RECEIPT)
                    || !charge.addTag(CHARGE_RECEIPT)) return new ArrayList<>();
        }
        ServerLevel level = e.level(); FortificationHooks.Platform hooks = FortificationHooks.get();
        // Candidates start as the vanilla positions in order, and the set stops the radius scan
        // from adding duplicates.
        LinkedHashSet<BlockPos> candidates = new LinkedHashSet<>(vanilla);
        // The structural radius comes from TntCatalog and may differ from the vanilla radius.
        double radius = TntCatalog.structuralRadius(e.getDirectSourceEntity(), e.radius());
        Vec3 center = e.center(); BlockPos origin = BlockPos.containing(center);
        int bound = (int) Math.ceil(radius);
        // Scans a cube of plus or minus ceil(radius) and adds loaded fortification blocks and
        // beacons whose unit cube lies within the radius.
        for (BlockPos mutable : BlockPos.betweenClosed(origin.offset(-bound, -bound, -bound), origin.offset(bound, bound, bound))) {
            BlockPos p = mutable.immutable();
            if (!level.hasChunkAt(p) || surfaceDistance(center, p) > radius) continue;
            BlockState state = level.getBlockState(p);
            if (FortificationRules.applies(state) || state.is(Blocks.BEACON)) candidates.add(p);
        }
        LinkedHashMap<BlockPos, FortificationStructure> structures = new LinkedHashMap<>();
        HashMap<BlockPos, Double> distances = new HashMap<>();
        HashSet<BlockPos> protectedPositions = new HashSet<>();
        // Every member of each fortification assembly found is protected from vanilla removal,
        // even when that assembly is then skipped.
        for (BlockPos p : candidates) {
            if (!level.hasChunkAt(p)) continue;
            BlockState state = level.getBlockState(p);
            if (!FortificationRules.applies(state)) continue;
            FortificationStructure assembly = FortificationStructure.of(p, state);
            protectedPositions.addAll(assembly.members());
            // An assembly with any member where ColonyCommit.blocks is true takes no damage, but
            // its members stay protected.
            if (assembly.members().stream().anyMatch(at -> ColonyCommit.blocks(level, at))) continue;
            if (assembly.complete(level) && hooks.explosion(e, assembly)) {
                // This shape-based distance is stricter than the cube test, so blocks that passed
                // the scan can still be dropped here.
                double distance = FortificationExplosion.surfaceDistance(level, center, p);
                if (distance > radius) continue;
                if (!FortificationExplosion.visible(level, center, p, e.getDirectSourceEntity())) continue;
                // Several candidate blocks can share one root; the first assembly is kept and the
                // nearest distance is recorded.
                structures.putIfAbsent(assembly.root(), assembly);
                distances.merge(assembly.root(), distance, Math::min);
            }
        }
        // The legacy snapshot gets all candidates, and its protected positions and targets are
        // merged into this blast.
        StructuralBlast.Snapshot legacy = hooks.legacySnapshot(e, List.copyOf(candidates));
        protectedPositions.addAll(legacy.protectedPositions());
        ArrayList<StructuralBlast.Target> targets = new ArrayList<>(legacy.targets());
        for (FortificationStructure assembly : structures.values()) {
            BlockState state = level.getBlockState(assembly.root());
            boolean entrance = state.getBlock() instanceof DoorBlock
                    || state.getBlock() instanceof TrapDoorBlock
                    || state.getBlock() instanceof ArcaneGateBlock;
            targets.add(new StructuralBlast.Target(assembly.root(), distances.get(assembly.root()), entrance,
                    hooks.raiding(e, assembly), strength -> {
                if (!level.getBlockState(assembly.root()).equals(state)
                        || !assembly.complete(level) || !hooks.explosion(e, assembly)) return null;
                int maximum = FortificationRules.halfUnits(state);
                int before = hooks.damage(level, assembly.root(), state);
                int after = hooks.hit(level, assembly.root(), state, strength);
                hooks.impact(e, assembly, before, after, maximum);
                for (BlockPos member : assembly.members()) {
                    // Crack progress is after*10/maximum capped at 9, so with maximum 8 and after
                    // 4 it shows stage 5; -1 removes the overlay once the maximum is reached.
                    level.destroyBlockProgress(FortificationExplosion.visualId(level, member), member,
                            after >= maximum ? -1 : Math.min(9, after * 10 / maximum));
                }
                // Only damage that reaches the maximum yields a destruction step; anything less is
                // just recorded.
                if (after < maximum) return null;
                return () -> {
                    if (!level.getBlockState(assembly.root()).equals(state)) return;
                    // The root is destroyed with drops, then every other member that still holds
                    // the assembly's block, and finally the damage record is cleared.
                    level.destroyBlock(assembly.root(), true, e.getDirectSourceEntity(), 512);
                    for (BlockPos member : assembly.members()) {
                        if (!member.equals(assembly.root()) && level.hasChunkAt(member)
                                && level.getBlockState(member).getBlock() == assembly.state().getBlock()) {
                            level.destroyBlock(member, true, e.getDirectSourceEntity(), 512);
                        }
                    }
                    hooks.clear(level, assembly.root());
                };
            }));
        }
        // Recorded before StructuralBlast runs, so any later call for this explosion takes the
        // early return.
        PROCESSED.put(e, Set.copyOf(protectedPositions));
        StructuralBlast.apply(e, targets, units(e));
        // The returned mutable list is vanilla minus all protected positions.
        return new ArrayList<>(vanilla.stream().filter(p -> !protectedPositions.contains(p)).toList());
    }

    /**
     * Distance from c to the unit cube at p, per axis; for example, c.x 5.5 and p.x 3 give
     * max(-2.5, 1.5) = 1.5, and a point inside the cube gives 0.
     */
    public static double surfaceDistance(Vec3 c, BlockPos p) {
        double x = Math.max(0, Math.max(p.getX() - c.x, c.x - p.getX() - 1));
        double y = Math.max(0, Math.max(p.getY() - c.y, c.y - p.getY() - 1));
        double z = Math.max(0, Math.max(p.getZ() - c.z, c.z - p.getZ() - 1));
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Uses the collision shape, or the outline shape if that is empty, taking the nearest box;
     * with no boxes it falls back to the unit cube distance.
     */
    public static double surfaceDistance(ServerLevel level, Vec3 center, BlockPos pos) {
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        if (shape.isEmpty()) shape = level.getBlockState(pos).getShape(level, pos);
        return shape.toAabbs().stream().map(box -> box.move(pos))
                .mapToDouble(box -> Math.sqrt(box.distanceToSqr(center))).min()
                .orElseGet(() -> surfaceDistance(center, pos));
    }

    // A block is visible when a line from the center reaches one of its
    // collision/outline boxes through loaded chunks without hitting another collider.
    public static boolean visible(ServerLevel level, Vec3 center, BlockPos p, Entity source) {
        // An unloaded target is never visible, an empty shape is treated as a full cube, and at
        // most 32 boxes are tried.
        if (!level.hasChunkAt(p)) return false;
        BlockState state = level.getBlockState(p);
        VoxelShape shape = state.getCollisionShape(level, p);
        if (shape.isEmpty()) shape = state.getShape(level, p);
        List<AABB> boxes = shape.isEmpty() ? List.of(new AABB(p)) : shape.toAabbs().stream()
                .map(box -> box.move(p)).toList();
        int bounded = 0;
        for (AABB box : boxes) {
            if (++bounded > 32) break;
            if (box.inflate(0.001).contains(center)) return true;
            // Aims at the point of the box nearest the center, pulled 1e-4 inside so the ray ends
            // within the box.
            Vec3 target = new Vec3(Math.clamp(center.x, box.minX + 1e-4, box.maxX - 1e-4),
                    Math.clamp(center.y, box.minY + 1e-4, box.maxY - 1e-4),
                    Math.clamp(center.z, box.minZ + 1e-4, box.maxZ - 1e-4));
            boolean loaded = true;
            // Samples every half block along the ray and skips the box if any sample is in an
            // unloaded chunk, so the clip only crosses loaded chunks.
            int samples = (int) Math.ceil(center.distanceTo(target) * 2);
            for (int i = 0; i <= samples; i++)
                if (!level.hasChunkAt(BlockPos.containing(center.lerp(target,
                        samples == 0 ? 0 : (double) i / samples)))) { loaded = false; break; }
            if (!loaded) continue;
            BlockHitResult hit = level.clip(new ClipContext(center, target,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
            // The box counts as visible if the ray hits nothing or its first collider is the
            // target block itself.
            if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(p)) return true;
        }
        return false;
    }

    private static int visualId(ServerLevel l, BlockPos p) {
        // Because + binds tighter than &, the hash sum is masked to 30 bits and the id falls
        // between -1 and -2^30, so each dimension and position always reuses the same overlay id.
        return -1 - (31 * l.dimension().hashCode() + p.hashCode() & 0x3fff_ffff);
    }

    private FortificationExplosion() {}
}
