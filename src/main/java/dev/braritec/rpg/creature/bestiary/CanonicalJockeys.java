/*
 * Builds a stack of mount mobs under a creative player's main mob, then adds the whole passenger
 * tree and links the rider. prepare creates the mounts from the profile ids, marks them for the
 * player, seats them and the main mob, and runs a preflight check. It returns null after
 * discarding everything on failure, and an empty plan when the profile has no mounts. Plan.add
 * spawns the tree through its bottom mount, re-checks each member, and links the rider. Any
 * failure or runtime exception unseats the main mob and discards the mounts.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.enemy.mount.MountedEnemyService;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;

import org.slf4j.LoggerFactory;

public final class CanonicalJockeys {
    /**
     * The mounts are copied into an immutable list, and more than three of them throws.
     */
    public record Plan(List<Mob> bodies, Mob linkedRider, Mob bottom, boolean camel) {
        public Plan {
            bodies = List.copyOf(bodies);
            if (bodies.size() > 3) {
                throw new IllegalArgumentException("Jockey size");
            }
        }

        public void discard() {
            for (Mob body : bodies) {
                body.ejectPassengers();
                body.stopRiding();
                body.discard();
            }
        }

        /**
         * The main mob is appended after the mounts and is never part of bodies, so discard leaves
         * it alone.
         */
        private List<Mob> members(Mob main) {
            ArrayList<Mob> result = new ArrayList<>(bodies);
            result.add(main);
            return result;
        }

        /**
         * The tree under bottom must hold exactly the mounts plus the main mob. Every rider is
         * then repositioned onto its vehicle so the space checks see the seated bounding boxes.
         */
        private boolean preflight(ServerPlayer player, Mob main) {
            if (bodies.isEmpty()) {
                return false;
            }
            List<Mob> expected = members(main);
            List<Entity> actual = bottom.getSelfAndPassengers().toList();
            if (actual.size() != expected.size() || !new HashSet<>(actual).equals(new HashSet<>(expected))) {
                return false;
            }
            for (Entity vehicle : actual) {
                for (Entity passenger : vehicle.getPassengers()) {
                    vehicle.positionRider(passenger);
                }
            }
            for (Mob body : expected) {
                if (!space(player, body)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Preflight runs before anything is added. After adding, each member must be the live
         * entity registered under its UUID and still fit, and linking comes last.
         */
        public boolean add(ServerPlayer player, Mob main) {
            ServerLevel level = player.level();
            if (!preflight(player, main)) {
                return false;
            }
            try {
                if (!level.tryAddFreshEntityWithPassengers(bottom)) {
                    main.stopRiding();
                    discard();
                    return false;
                }
                for (Mob body : members(main)) {
                    if (level.getEntity(body.getUUID()) != body || !space(player, body)) {
                        main.stopRiding();
                        discard();
                        return false;
                    }
                }
                if (!MountedEnemyService.linkCreative(linkedRider, bottom)) {
                    main.stopRiding();
                    discard();
                    return false;
                }
                return true;
            } catch (RuntimeException failed) {
                main.stopRiding();
                discard();
                LoggerFactory.getLogger("ForestCreativeJockey")
                        .warn("Prepared native passenger tree was rolled back", failed);
                return false;
            }
        }
    }

    /**
     * The player must be alive, in creative mode and not spectating. The body must be alive, in
     * the same level, and marked as a creative mob owned by that player.
     */
    private static boolean space(ServerPlayer player, Mob body) {
        ServerLevel level = player.level();
        if (!player.isCreative() || !player.isAlive() || player.isSpectator()
                || body.level() != level || !body.isAlive()
                || !CreativeMobContexts.test(body) || !player.getUUID().equals(CreativeMobContexts.owner(body))) {
            return false;
        }
        AABB box = body.getBoundingBox();
        if (!Double.isFinite(box.getSize())) {
            return false;
        }
        // Shrink a maximal seam only by a negligible finite number so it cannot
        // point to the neighboring block, then bound the true occupied cell count.
        BlockPos low = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos high = BlockPos.containing(
                box.maxX - 1.0e-7D, box.maxY - 1.0e-7D, box.maxZ - 1.0e-7D);
        // Long arithmetic keeps the span from overflowing at extreme coordinates.
        long dx = (long) high.getX() - low.getX() + 1L;
        long dy = (long) high.getY() - low.getY() + 1L;
        long dz = (long) high.getZ() - low.getZ() + 1L;
        // Each axis may span at most 16 cells and the total at most 256. Both corners must be
        // inside build height, and chunks must be loaded with a one-block horizontal margin.
        if (dx < 1L || dy < 1L || dz < 1L || dx > 16L || dy > 16L || dz > 16L
                || dx * dy * dz > 256L || !level.isInsideBuildHeight(low)
                || !level.isInsideBuildHeight(high)
                || !level.hasChunksAt(low.offset(-1, 0, -1), high.offset(1, 0, 1))) {
            return false;
        }
        // Every occupied cell must be permitted for the player before the final collision test.
        for (BlockPos cell : BlockPos.betweenClosed(low, high)) {
            if (!CreativeMobContexts.permitted(player, cell)) {
                return false;
            }
        }
        return level.noCollision(body);
    }

    public static Plan prepare(ServerPlayer player, Mob main, CanonicalProfiles.Definition profile) {
        if (profile == null || profile.mounts().isEmpty()) {
            return new Plan(List.of(), null, null, false);
        }
        ServerLevel level = player.level();
        ArrayList<Mob> bodies = new ArrayList<>();
        // A camel-husk first mount switches seating from a chain to every rider sitting directly
        // on the bottom mount.
        boolean camel = profile.mounts().getFirst().equals("minecraft:camel_husk");
        for (String id : profile.mounts()) {
            // An id with no entity type, or one that does not create a Mob, aborts the whole
            // preparation and discards the mounts made so far.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
            Entity created = type == null ? null : type.create(
                    level, EntitySpawnReason.JOCKEY);
            if (created instanceof Mob body) {
                body.snapTo(main.position());
                CreativeMobContexts.mark(body, player, false);
                body.finalizeSpawn(level, level.getCurrentDifficultyAt(body.blockPosition()),
                        EntitySpawnReason.JOCKEY, null);
                body.setCanPickUpLoot(false);
                // Zombie mounts are always made babies.
                if (body instanceof Zombie zombie) {
                    zombie.setBaby(true);
                }
                // Mounts drop none of their equipment.
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    body.setDropChance(slot, 0.0F);
                }
                bodies.add(body);
            } else {
                if (created != null) {
                    created.discard();
                }
                for (Mob old : bodies) {
                    old.discard();
                }
                return null;
            }
        }
        Mob bottom = bodies.getFirst();
        // The linked rider is the second mount in a non-camel stack of two or more, and the main
        // mob otherwise.
        Mob rider = bodies.size() > 1 && !camel ? bodies.get(1) : main;
        Plan plan = new Plan(bodies, rider, bottom, camel);
        // The main mob must have no vehicle and no passengers, or the prepared mounts are thrown
        // away.
        if (main.getVehicle() != null || !main.getPassengers().isEmpty()) {
            plan.discard();
            return null;
        }
        for (int i = 1; i < bodies.size(); i++) {
            // Without a camel, each mount rides the one before it. With a camel, all of them ride
            // the bottom mount. Any refused seat aborts the plan.
            if (!bodies.get(i).startRiding(camel ? bottom : bodies.get(i - 1), true, true)) {
                plan.discard();
                return null;
            }
        }
        // The main mob sits on the camel, or on the top of the chain.
        if (!main.startRiding(camel ? bottom : bodies.getLast(), true, true)
                || !plan.preflight(player, main)) {
            main.stopRiding();
            plan.discard();
            return null;
        }
        return plan;
    }

    private CanonicalJockeys() {
    }
}
