/*
 * Lets goblins, beavers and compost beetles take items players dropped nearby, and lets goblins
 * flee from wolves or, when carrying cargo, from a visible target. canUse scans at most once every
 * 20 ticks and picks either a danger or a bait. start turns a danger into a retreat point, and
 * tick then either runs to that point or walks to the bait and moves part of it into cargo.
 * remaining bounds each attempt: 40 ticks to flee, 100 to fetch.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.mobai.life.LoadedMobNavigation;
import dev.braritec.rpg.settlement.justice.JusticeWitnesses;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CreatureForageGoal extends Goal {
    private final ForestCreature mob;
    private ItemEntity bait;
    private LivingEntity danger;
    private int remaining;
    private int pathDelay;
    /**
     * canUse skips scanning before this tick count, which limits entity searches to once per 20
     * ticks.
     */
    private int nextSearchTick;
    private BlockPos retreat;

    public CreatureForageGoal(ForestCreature mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.petrified) return false;
        if (mob.tickCount < nextSearchTick || !(mob.level() instanceof ServerLevel server)) return false;
        // Set before any result is known, so a failed scan also waits 20 ticks.
        nextSearchTick = mob.tickCount + 20;
        danger = null;
        bait = null;
        if (mob.kind == CreatureKind.GOBLIN) {
            List<Wolf> wolves = server.getEntitiesOfClass(Wolf.class, mob.getBoundingBox().inflate(8D),
                    wolf -> wolf.isAlive() && mob.hasLineOfSight(wolf));
            // Wolves take priority over the target, and the first wolf in the returned list is
            // used.
            if (!wolves.isEmpty()) danger = wolves.getFirst();
            else if (mob.cargoCount() > 0 && mob.getTarget() != null && mob.hasLineOfSight(mob.getTarget()))
                danger = mob.getTarget();
            if (danger != null) { remaining = 40; return true; }
        }
        if (mob.kind != CreatureKind.GOBLIN && mob.kind != CreatureKind.BEAVER
                && mob.kind != CreatureKind.COMPOST_BEETLE) return false;
        // Goblins hold up to four cargo stacks; the others take one item at a time and skip while
        // carrying anything.
        if (mob.kind == CreatureKind.GOBLIN ? mob.cargo.size() >= 4 : !mob.cargo.isEmpty()) return false;
        int checked = 0;
        // Candidates within 6 blocks are sorted piglin-loved first, then by distance, then by
        // entity id so ties break the same way each time; at most 32 are tried.
        for (ItemEntity item : server.getEntitiesOfClass(ItemEntity.class,
                mob.getBoundingBox().inflate(6D), Entity::isAlive).stream()
                .sorted(Comparator.comparingInt((ItemEntity i) -> i.getItem().is(ItemTags.PIGLIN_LOVED) ? 0 : 1)
                        .thenComparingDouble(mob::distanceToSqr)
                        .thenComparingInt(Entity::getId)).toList()) {
            if (++checked > 32) break;
            if (!eligible(item, server)) continue;
            bait = item;
            remaining = 100;
            return true;
        }
        return false;
    }
    /**
     * Continues while time remains and whichever of danger or bait was chosen is still alive.
     */
    @Override public boolean canContinueToUse() { return remaining > 0 && !mob.petrified && ((danger != null && danger.isAlive()) || (bait != null && bait.isAlive())); }
    @Override public boolean requiresUpdateEveryTick() { return true; }
    @Override public void start() {
        pathDelay = 0;
        retreat = null;
        if (danger != null && mob.level() instanceof ServerLevel level) {
            List<ForestCreature> peers = level.getEntitiesOfClass(ForestCreature.class,
                    mob.getBoundingBox().inflate(10D),
                    other -> other != mob && other.kind == CreatureKind.GOBLIN && other.isAlive()
                            && mob.hasLineOfSight(other));
            // Flees toward the nearest visible fellow goblin within 10 blocks; with none, toward a
            // point 6 blocks directly away from the danger on the horizontal plane.
            retreat = peers.stream()
                    .min(Comparator.<ForestCreature>comparingDouble(mob::distanceToSqr).thenComparingInt(Entity::getId))
                    .map(Entity::blockPosition).orElseGet(() -> BlockPos.containing(mob.position()
                            .add(mob.position().subtract(danger.position()).multiply(1D, 0D, 1D)
                                    .normalize().scale(6D))));
        }
    }
    @Override public void stop() { mob.getNavigation().stop(); bait = null; danger = null; retreat = null; }
    /**
     * Only items dropped by a player qualify: past their pickup delay, at least 20 ticks old, and
     * at a position CreatureAccess allows for that owner. The owner is needed later for the feeder
     * and the theft report.
     */
    private boolean eligible(ItemEntity item, ServerLevel server) {
        if (!item.isAlive() || item.getItem().isEmpty() || item.hasPickUpDelay() || item.getAge() < 20
                || !(item.getOwner() instanceof Player owner)
                || !CreatureAccess.allows(server, item.blockPosition(), owner.getUUID())) return false;
        if (mob.kind == CreatureKind.GOBLIN ? mob.cargo.size() >= 4 : !mob.cargo.isEmpty()) return false;
        // Beavers want items that CreatureProduction.stripped maps to something non-empty; beetles
        // want rotten flesh, and only when the owner has a delivery composter.
        if (mob.kind == CreatureKind.BEAVER && CreatureProduction.stripped(item.getItem()).isEmpty()) return false;
        if (mob.kind == CreatureKind.COMPOST_BEETLE
                && (!item.getItem().is(Items.ROTTEN_FLESH)
                || CreatureRelationsGoal.deliveryComposter(mob, server, owner.getUUID()) == null)) return false;
        return Variants.visible(server, mob, item);
    }
    @Override
    public void tick() {
        remaining--;
        if (danger != null) {
            mob.pose((byte) 2);
            // Without a retreat point there is nothing to do, so remaining drops to zero and the
            // goal ends.
            if (retreat == null) { remaining = 0; return; }
            // The retreat path is refreshed every 10 ticks at speed 1.2.
            if (--pathDelay > 0) return;
            pathDelay = 10;
            BlockPos destination = retreat;
            LoadedMobNavigation.move(mob, destination, 1.2D);
            return;
        }
        // The bait is re-checked each tick, and the attempt ends as soon as it stops qualifying.
        if (bait == null || !eligible(bait, (ServerLevel) mob.level()) || !(bait.getOwner() instanceof Player owner)) {
            remaining = 0;
            return;
        }
        mob.getLookControl().setLookAt(bait, 20F, 20F);
        mob.pose((byte) 5);
        // Within about 1.4 blocks (2 squared) the creature takes the item.
        if (mob.distanceToSqr(bait) < 2D) {
            ItemStack original = bait.getItem();
            // Goblins take up to 16 from the stack, so 40 dropped leaves 24; beavers and beetles
            // take one.
            int amount = mob.kind == CreatureKind.GOBLIN ? Math.min(16, original.getCount()) : 1;
            if (original.isEmpty()) return;
            ItemStack taken = original.copyWithCount(amount);
            mob.cargo.add(original.copyWithCount(amount));
            original.shrink(amount);
            // A goblin's take is reported as theft from the owner.
            if (mob.kind == CreatureKind.GOBLIN) JusticeWitnesses.stolen(mob, bait, owner, taken);
            // A stack emptied by the take is removed; otherwise the shrunken stack is written
            // back.
            if (original.isEmpty()) bait.discard();
            else bait.setItem(original);
            mob.feeder = owner.getUUID();
            // Records who fed the creature and starts processing: 200 ticks for beavers, 1200
            // otherwise.
            mob.processTicks = mob.kind == CreatureKind.BEAVER ? 200 : 1200;
            mob.pose((byte) 5);
            // One pickup ends the goal.
            remaining = 0;
        } else if (--pathDelay <= 0) { pathDelay = 10; LoadedMobNavigation.move(mob, bait.blockPosition(), .9D); }
    }
}
