/*
 * An AI goal that periodically sends an animal to shelter, to player-dropped food or to a nearby
 * habitat spot, then has it linger there. canUse picks the target and intent, and start plans a
 * path in which every node must be permitted. reached and arrive detect arrival and record the
 * intent as the WildlifeData activity, while tick plays the looking and browsing effects.
 * canContinueToUse ends the goal on timeout or when any condition breaks, and stop frees the
 * activity and backs off for 400 ticks. The fields next, finish, arrived, target, food and intent
 * carry state between these calls.
 */
package dev.braritec.rpg.industry.wildlife;

import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.husbandry.HusbandryData;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.panda.Panda;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class WildlifeGoal extends Goal {
    private final Animal animal; private final int kind; private BlockPos target;
    private ItemEntity food; private long next; private long finish; private boolean arrived;
    private String intent;

    public WildlifeGoal(Animal animal) {
        this.animal = animal; kind = WildlifeEnvironment.kind(animal);
        // Staggers the first attempt by 0 to 99 ticks: for id 6, 6 times 19 is 114, and 114 mod
        // 100 gives 14 ticks.
        next = animal.level().getGameTime() + Math.floorMod(animal.getId() * 19, 100);
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public static boolean free(Animal a) {
        // Any distraction blocks the goal, including a hurt within the last 100 ticks, having a
        // target, being off the ground or in fluid, a rabbit with a husbandry stable set, or a
        // panda or fox busy with its own actions.
        return a.isAlive() && !a.isNoAi() && !a.isBaby() && !a.isInLove() && !a.isLeashed()
            && !a.isPassenger() && !a.isVehicle() && a.onGround() && !a.isInWater() && !a.isInLava()
            && !a.isOnFire() && a.hurtTime == 0 && a.getTarget() == null
            && (a.getLastHurtByMob() == null || a.tickCount - a.getLastHurtByMobTimestamp() > 100)
            && (!(a instanceof Rabbit) || HusbandryData.of(a).stable == null)
            && (!(a instanceof Panda p) || p.canPerformAction() && !p.isEating() && !p.isSitting())
            && (!(a instanceof Fox f) || !f.isSleeping() && !f.isSitting()
                && !f.isPouncing() && !f.isCrouching());
    }

    public static boolean offeredFood(Animal a, ItemEntity item) {
        // Only a living item with no pickup delay, owned by a player without instabuild, passing
        // ArtService.blank and lying where the animal is permitted, counts.
        if (!item.isAlive() || item.hasPickUpDelay() || !(item.getOwner() instanceof ServerPlayer owner)
            || owner.getAbilities().instabuild || !ArtService.blank(item.getItem())
            || !WildlifeEnvironment.permits(a, item.blockPosition())) return false;
        ItemStack s = item.getItem(); int kind = WildlifeEnvironment.kind(a);
        // Only polar bears accept cod or salmon, and only rabbits accept carrots or dandelions;
        // every other kind never has offered food.
        return kind == 1 && (s.is(Items.COD) || s.is(Items.SALMON))
            || kind == 3 && (s.is(Items.CARROT) || s.is(Items.DANDELION));
    }

    /** Rain sends every kind to shelter; foxes also seek it by day and rabbits by night. */
    private boolean needsShelter() {
        ServerLevel l = (ServerLevel) animal.level();
        return l.isRaining() || (kind == 2 && !l.isDarkOutside())
            || (kind == 3 && l.isDarkOutside());
    }

    /** Wide animals need a permitted shelter under their whole 3x3 footprint. */
    private boolean shelterDestination(ServerLevel l, BlockPos q) {
        if (!WildlifeEnvironment.shelter(l, q)) return false;
        // Animals up to one block wide need only the centre block to be a shelter.
        if (animal.getBbWidth() <= 1) return true;
        for (BlockPos p : BlockPos.betweenClosed(q.offset(-1, 0, -1), q.offset(1, 0, 1))) {
            if (!WildlifeEnvironment.permits(animal, p)
                || !WildlifeEnvironment.shelter(l, p)) return false;
        }
        return true;
    }

    @Override public boolean canUse() {
        long now = animal.level().getGameTime();
        if (now < next || !free(animal)) return false;
        // Passing the cooldown and free check always sets the next attempt 200 ticks later, even
        // if no target is found.
        next = now + 200; target = null; food = null; arrived = false;
        if (!WildlifeEnvironment.nearbyPlayer(animal)
            || !WildlifeEnvironment.permits(animal, animal.blockPosition())) return false;
        ServerLevel l = (ServerLevel) animal.level(); BlockPos root = animal.blockPosition();
        boolean shelter = needsShelter();
        if (shelter) {
            // Searches a 9x3x9 box and keeps the nearest valid shelter.
            for (BlockPos q : BlockPos.betweenClosed(root.offset(-4, -1, -4), root.offset(4, 1, 4))) {
                if (!WildlifeEnvironment.permits(animal, q) || !shelterDestination(l, q)) continue;
                if (target == null || q.distSqr(root) < target.distSqr(root)) target = q.immutable();
            }
        }
        if (target != null) intent = "shelter";
        else {
            // Food is looked for only when no shelter was chosen; it is the nearest visible
            // offered item within 6 blocks horizontally and 2 vertically.
            food = l.getEntitiesOfClass(ItemEntity.class, animal.getBoundingBox().inflate(6, 2, 6),
                i -> offeredFood(animal, i)).stream().filter(animal.getSensing()::hasLineOfSight)
                .min(Comparator.comparingDouble(animal::distanceToSqr)).orElse(null);
            if (food != null) { target = food.blockPosition(); intent = "feed"; }
            else {
                intent = kind == 0 || kind == 3 ? "browse" : "inspect";
                // Nine candidates lie on a 3x3 grid with spacing 2, and the starting index rotates
                // with the id and every 200 ticks. For id 5 at tick 400 the start is (5+2) mod 9 =
                // 7, which gives offset (0, 0, 2). The first permitted, standable habitat spot
                // wins.
                int start = Math.floorMod(animal.getId() + (int) (now / 200), 9);
                for (int i = 0; i < 9 && target == null; i++) {
                    int n = (start + i) % 9;
                    BlockPos q = root.offset((n % 3 - 1) * 2, 0, (n / 3 - 1) * 2);
                    if (WildlifeEnvironment.permits(animal, q)
                        && WildlifeEnvironment.standing(l, q)
                        && WildlifeEnvironment.habitat(l, q, kind)) target = q;
                }
            }
        }
        // The target must also pass LoadedMobNavigation.loaded before the goal starts.
        return target != null && LoadedMobNavigation.loaded(animal, target);
    }

    @Override public void start() {
        // Allows 160 ticks to arrive; setting finish to 0 below makes canContinueToUse fail at
        // once.
        finish = animal.level().getGameTime() + 160;
        if (reached()) { arrive(); return; }
        Path path = animal.getNavigation().createPath(target, 0);
        // A path that cannot reach the target, or that passes any position that is not permitted,
        // abandons the goal.
        if (path == null || !path.canReach()) { finish = 0; return; }
        for (int i = 0; i < path.getNodeCount(); i++) {
            if (!WildlifeEnvironment.permits(animal, path.getNodePos(i))) { finish = 0; return; }
        }
        if (!animal.getNavigation().moveTo(path, 0.9)) finish = 0;
    }

    private boolean reached() {
        // Arrival means being within one block of the target's bottom centre; for shelter, the
        // animal's own block must also be a shelter.
        return target != null && animal.position().distanceToSqr(Vec3.atBottomCenterOf(target)) < 1
            && (!"shelter".equals(intent) || WildlifeEnvironment.shelter(
                (ServerLevel) animal.level(), animal.blockPosition()));
    }

    private void arrive() {
        if (!WildlifeEnvironment.permits(animal, target)) { finish = 0; return; }
        // Once arrived, the animal lingers for 80 ticks from now.
        animal.getNavigation().stop(); arrived = true; finish = animal.level().getGameTime() + 80;
        if (intent.equals("feed")) {
            // The food must still qualify and be within 1.5 blocks (2.25 squared).
            if (food == null || !offeredFood(animal, food) || animal.distanceToSqr(food) > 2.25) {
                finish = 0; return;
            }
            ItemStack eaten = food.getItem().copyWithCount(1);
            food.getItem().shrink(1);
            // One item is consumed, and an item entity left empty is discarded.
            if (food.getItem().isEmpty()) food.discard(); else food.setItem(food.getItem().copy());
            ((ServerLevel) animal.level()).sendParticles(
                new ItemParticleOption(ParticleTypes.ITEM, eaten.getItem()),
                animal.getX(), animal.getEyeY() - 0.2, animal.getZ(), 6, 0.15, 0.1, 0.15, 0.02);
        }
        // until equals finish, so WildlifeData.doing reports this activity only while the animal
        // lingers.
        WildlifeData d = WildlifeData.of(animal); d.activity = intent; d.until = finish;
    }

    @Override public void tick() {
        // Arrival can also be detected here; before arrival tick does nothing else.
        if (!arrived && reached()) arrive();
        if (!arrived) return;
        animal.getLookControl().setLookAt(animal.getX() + 0.3, animal.getY() - 0.1,
            animal.getZ() + 0.4, 15, 20);
        // Browsing plays particles once every 20 ticks: bamboo for pandas and short grass for the
        // other browsing kind, rabbits.
        if (intent.equals("browse") && animal.tickCount % 20 == 0) {
            ((ServerLevel) animal.level()).sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK,
                    (kind == 0 ? Blocks.BAMBOO : Blocks.SHORT_GRASS).defaultBlockState()),
                animal.getX(), animal.getY() + 0.3, animal.getZ(), 2, 0.15, 0.1, 0.15, 0);
        }
    }

    @Override public boolean canContinueToUse() {
        if (!arrived && finish > animal.level().getGameTime() && reached()) arrive();
        // Continues only while the animal is free, before finish, with a permitted target, and for
        // shelter only while it is still needed and valid; before arrival, navigation going idle
        // ends the goal.
        return free(animal) && animal.level().getGameTime() < finish && target != null
            && WildlifeEnvironment.permits(animal, target) && (!intent.equals("shelter")
            || (needsShelter() && WildlifeEnvironment.shelter(
                (ServerLevel) animal.level(), target)))
            && (arrived || !animal.getNavigation().isDone());
    }

    @Override public void stop() {
        animal.getNavigation().stop(); WildlifeData.of(animal).activity = "free";
        // The 400-tick back-off after a run is longer than the 200-tick retry that canUse sets.
        next = animal.level().getGameTime() + 400; target = null; food = null;
    }

}
